/*
 * Fills the chooser grid from a media cursor. newView inflates a checkable square item and gives
 * it the shared layout params. bindView converts the row to a cached ImageInfo, sets the checked
 * mark from the ImageChooser singleton, and has ImageFetcher load the picture. setItemHeight swaps
 * in new params and rebinds, so every item takes the new height.
 */
package com.galdavio.ing.image;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.galdavio.ing.R;
import com.galdavio.ing.image.cache.ImageFetcher;
import com.galdavio.ing.view.ImageChooserLayout;
import com.galdavio.ing.view.SquaredCheckableImage;

/**
 * 图片选择列表适配器
 */
public class ImageChooserAdapter extends CursorAdapter {

    public static final boolean DEBUG = false;
    public static final String TAG = ImageChooserAdapter.class.getSimpleName();

    /** 布局填充 **/
    private LayoutInflater mInflater;
    /** 图片缓冲 **/
    private ImageFetcher mImageFetcher;
    /** 选择器 **/
    private ImageChooser mSelectionsController;
    /** 列表项布局参数 **/
    private AbsListView.LayoutParams mImageViewLayoutParams;
    /** 列表项高度 **/
    private int mItemHeight = 0;
    /** 列数 **/
    private int mNumColumns = 0;
    private final Context mContext;

    public ImageChooserAdapter(Context context, ImageFetcher imageFetcher) {
        // Starts with no cursor and with auto-requery turned on.
        super(context, null, true);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSelectionsController = ImageChooser.getInstance();
        mImageFetcher = imageFetcher;
        // Items fill their cell until setItemHeight gives them a fixed height.
        mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ImageChooserLayout layout = (ImageChooserLayout) view;
        // Check the height matches our calculated column width
        if (layout.getLayoutParams().height != mItemHeight) {
            layout.setLayoutParams(mImageViewLayoutParams);
        }
        final SquaredCheckableImage imageView = layout.getImageView();
        ImageInfo image = ImageChooser.convertToImageInfo(cursor);
        // Rows that convert to null, such as those with no valid _id, are left unbound.
        if (null != image) {

            layout.setChecked(mSelectionsController.isSelected(image));
            mImageFetcher.loadImage(image.getUri(), imageView);

        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ImageChooserLayout layout = (ImageChooserLayout) mInflater.inflate(R.layout.list_item_image_chooser, parent,
                false);
        layout.setId(R.id.list_item);
        layout.setLayoutParams(mImageViewLayoutParams);
        final SquaredCheckableImage imageView = layout.getImageView();
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return layout;

    }

    /**
     * 设置列表项高度
     */
    public void setItemHeight(int height) {
        // Skipping an unchanged height avoids needless rebinding of the whole grid.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        // A new params object lets bindView spot stale views by their height and refresh them.
        mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
        mImageFetcher.setImageSize(height);
        notifyDataSetChanged();
    }

    /**
     * 设置列数
     */
    public void setNumColumns(int numColumns) {
        // Only stored here, and the adapter's own layout logic does not read it.
        this.mNumColumns = numColumns;
    }

    /**
     * 获取列数
     */
    public int getNumColumns() {
        return mNumColumns;
    }
}
