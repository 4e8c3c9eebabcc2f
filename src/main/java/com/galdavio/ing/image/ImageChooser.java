/*
 * Keeps one process-wide set of chosen images that the chooser screen and its grid adapter both
 * read and change. Adding and removing update each ImageInfo's state and then tell an optional
 * listener the new total. The set is capped at MAX_SELECT_COUNT_ONCE. Static helpers turn content
 * URIs or cursor rows into ImageInfo objects, cached by row id, and start ImageChooserActivity.
 * The EXTRA_BOOLEAN flag decides whether that screen returns its selection as a result or forwards
 * it to the compose page.
 */
package com.galdavio.ing.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 图片选择单例
 */
public class ImageChooser {

    public static final boolean DEBUG = false;

    public static final String TAG = ImageChooser.class.getSimpleName();

    /**
     * The holder class is initialized only on the first getInstance call, so the instance is
     * created lazily and JVM class initialization guarantees it is built once.
     */
    final static class SingletonHolder {  //这里使用懒加载模式  静态内部类
        final static ImageChooser INSTANCE = new ImageChooser();
    }

    public static ImageChooser getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static final int TYPE_COMPOSE = 0;
    public static final int TYPE_UPLOAD = 1;
    /** 结果选择 **/
    public static final int REQUEST_CHOOSE = 1010;
    /**
     * Key for the parcelable list of chosen images, used both in the returned result and in the
     * intent forwarded to the compose page.
     */
    public static final String EXTRA_RESULT = "ImageChooser.EXTRA_RESULT";
    /**
     * True means the chooser hands back the selection through setResult; false means it moves on
     * to the compose page.
     */
    public static final String EXTRA_BOOLEAN = "ImageChooser.EXTRA_BOOLEAN";

    public static final String EXTRA_QUALITY = "ImageChooser.EXTRA_QUALITY";

    /**
     * Static and keyed by the media row's _id, so rebinding the same row returns the same
     * ImageInfo object, along with its state, for every caller.
     */
    private static final HashMap<Long, ImageInfo> mCache = new HashMap<Long, ImageInfo>();

    /** 选择监听 **/
    private OnSelectionChangeListener mOnSelectionChangeListener;

    /**
     * Receives the image that changed and the selection size after the change.
     */
    public static interface OnSelectionChangeListener {
        public void onSelectionChanged(ImageInfo image, int total);
    }

    /** 同步锁 **/
    private final Object mLock = new Object();
    /** 选择集合 **/
    private final List<ImageInfo> mSelections = new ArrayList<ImageInfo>();
    /** 图片质量 **/
    private boolean mQuality;

    private ImageChooser() {
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener l) {
        this.mOnSelectionChangeListener = l;
    }

    /**
     * Called only after the list has already changed, so the total passed on is the new size.
     */
    private void onSelectionChanged(ImageInfo image) {
        if (null != mOnSelectionChangeListener) {
            mOnSelectionChangeListener.onSelectionChanged(image, getSelectionsSize());
        }
    }

    /**
     * True when the cap is reached and the image is not already chosen, meaning a tap would be
     * refused. With a cap of 1 and image A chosen, tapping B gives true and tapping A gives false.
     */
    public boolean isShowEnoughToast(ImageInfo image) {
        return isSelectionsEnough() && !mSelections.contains(image);
    }

    /**
     * Rejects the image when the set is full or already holds it. The state is set before adding,
     * and the listener runs outside the lock. Example: from empty, adding A returns true with
     * total 1, then adding B returns false.
     */
    public boolean addSelection(ImageInfo image) {
        if (!isSelectionsEnough() && !mSelections.contains(image)) {
            image.state = ImageInfo.STATE_SELECTED;

            synchronized (mLock) {
                mSelections.add(image);
            }

            onSelectionChanged(image);
            return true;

        } else {
            return false;
        }
    }

    /**
     * With a cap of 1, toggling the chosen image removes it, while toggling a different one
     * returns false because the add is refused.
     */
    public boolean toggleSelection(ImageInfo image) {
        if (mSelections.contains(image)) {
            return removeSelection(image);
        } else {
            return addSelection(image);
        }
    }

    public boolean removeSelection(ImageInfo image) {
        boolean removed;
        synchronized (mLock) {
            removed = mSelections.remove(image);
        }

        // The state is reset and the listener told only when something was actually removed.
        if (removed) {
            image.state = ImageInfo.STATE_NONE;
            onSelectionChanged(image);
        }
        return removed;
    }

    /**
     * The position must lie within 0 to size-1, otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public boolean removeSelectionAt(int position) {
        ImageInfo removed;
        synchronized (mLock) {
            removed = mSelections.remove(position);
        }
        if (removed != null) {
            removed.state = ImageInfo.STATE_NONE;
            onSelectionChanged(removed);
        }
        return removed != null;
    }

    /**
     * Counts only accepted images, and a null collection gives 0. With a cap of 1, at most one is
     * added however many are passed.
     */
    public int addSelections(Collection<ImageInfo> images) {
        int added = 0;

        if (null != images) {
            for (ImageInfo i : images) {
                if (addSelection(i)) added++;
            }
        }

        return added;
    }

    public void setQuality(boolean quality) {
        this.mQuality = quality;
    }

    /**
     * Unlike removeSelection, this neither resets each ImageInfo's state nor notifies the
     * listener.
     */
    public void clearSelections() {
        synchronized (mLock){
            mSelections.clear();
        }
    }

    public synchronized boolean isSelected(ImageInfo image) {
        return mSelections.contains(image);
    }

    /**
     * Returns the live backing list, so callers that clear the selection copy it first.
     */
    public List<ImageInfo> getSelections() {
        return mSelections;
    }

    public boolean getQuality() {
        return mQuality;
    }

    /**
     * A snapshot copy that later adds or removes do not affect.
     */
    public List<ImageInfo> copySelections() {
        return new ArrayList<ImageInfo>(mSelections);
    }

    public int getSelectionsSize() {
        return mSelections.size();
    }

    public boolean isSelectionsEmpty() {
        return mSelections.isEmpty();
    }

    public int getMaxSelectCount() {
        return MAX_SELECT_COUNT_ONCE;
    }

    /**
     * With a maximum of 1, a single selected image already counts as enough.
     */
    public boolean isSelectionsEnough() {
        return getSelectionsSize() >= getMaxSelectCount();
    }

    public static final int MAX_SELECT_COUNT_ONCE = 1;

    /**
     * Content URIs are queried through the resolver and their first row converted. Any other
     * scheme, such as a file path, builds the ImageInfo from the path directly. A null URI, an
     * empty query or a failed conversion gives null.
     */
    public static ImageInfo convertToImageInfo(Context context, Uri uri) {
        ImageInfo image = null;
        if (null != uri) {
            if ("content".equals(uri.getScheme())) {
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = cr.query(uri, null, null, null, null);
                    if ((null != cursor) && cursor.moveToFirst()) {
                        image = convertToImageInfo(cursor);
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if the conversion
                    // throws.
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } else {
                image = new ImageInfo(uri.getPath(), uri);
            }

        }
        return image;
    }

    /**
     * A missing or unreadable _id column leaves id at 0, and ids below 1 return null.
     */
    public static ImageInfo convertToImageInfo(Cursor cursor) {
        long id = 0;
        try {
            id = parseLong(cursor, "_id");
        } catch (Exception e) {
        }
        if (id < 1) {
            return null;
        }
        ImageInfo image = mCache.get(id);
        if (null == image) {
            // Construction failures are swallowed, so the method returns null and caches nothing
            // for that row.
            try {
                image = new ImageInfo(cursor);
                if (null != cursor) {
                    mCache.put(id, image);
                }
            } catch (Exception ex) {
            }
        }
        return image;
    }

    public static long parseLong(Cursor c, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
        return c.getLong(c.getColumnIndexOrThrow(columnName));
    }

    public static String parseString(Cursor c, String columnName) {
        return c.getString(c.getColumnIndexOrThrow(columnName));
    }

    /**
     * 直接进入图片选择页面
     */
    public static void showImageChooser(Context context, String text, int thingId) {
        // With EXTRA_BOOLEAN false, the chooser forwards the selection to the compose page and
        // passes the text and thing id along with it.
        Intent intent = new Intent(context, ImageChooserActivity.class);
        intent.putExtra(ImageChooser.EXTRA_BOOLEAN, false);
        intent.putExtra("extra_thing_id", thingId);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    public static void showImageChooserWithResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ImageChooserActivity.class);
        intent.putExtra(ImageChooser.EXTRA_BOOLEAN, true);
        // The result arrives in the fragment's onActivityResult under REQUEST_CHOOSE, and
        // getImageChooserData reads it there.
        fragment.startActivityForResult(intent, REQUEST_CHOOSE);
    }

    /**
     * fragment返回下一步
     * @param nextString 下一步按钮上显示的文字
     */
    public static void showImageChooserWithResult(Fragment fragment, int requestCode, String nextString) {
        Intent intent = new Intent(fragment.getActivity(), ImageChooserActivity.class);
        intent.putExtra(ImageChooser.EXTRA_BOOLEAN, true);
        // The label is shown on the Next button when it is non-empty.
        intent.putExtra("intent_key_next_string", nextString);
        fragment.startActivityForResult(intent, requestCode);
    }
    
    /**
     * activity返回下一步
     * @param nextString 下一步按钮上显示的文字
     */
    public static void showImageChooserWithResult(Activity activity, int requestCode, String nextString) {
        Intent intent = new Intent(activity, ImageChooserActivity.class);
        intent.putExtra(ImageChooser.EXTRA_BOOLEAN, true);
        intent.putExtra("intent_key_next_string", nextString);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 获取图片结果列表
     * 
     * @param data
     *            Intent
     * @return ArrayList<ImageInfo>
     */
    @SuppressWarnings("unchecked")
    public static List<ImageInfo> getImageChooserData(Intent data) {
        // Reads the list stored under EXTRA_RESULT, so data must be non-null.
        return data.getParcelableArrayListExtra(EXTRA_RESULT);
    }
}
