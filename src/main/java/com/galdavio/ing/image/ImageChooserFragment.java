/*
 * Shows the device's external-storage photos in a grid, newest first, and lets the user pick
 * images or take a new one with the camera. onCreate builds the thumbnail fetcher, onCreateView
 * binds the views and wires the scroll and layout listeners, and onActivityCreated attaches the
 * adapter and starts the loader, whose cursor onLoadFinished swaps into the adapter. Selections
 * live in the ImageChooser instance: grid taps toggle entries there, and the quality checkbox sets
 * its quality flag. A selection listener, registered in onResume and removed in onPause, keeps the
 * action bar title in step with the count, and a camera photo replaces all selections and advances
 * the host activity.
 */
package com.galdavio.ing.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.talderex.artery.utils.NetworkUtils;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.image.cache.ImageFetcher;
import com.galdavio.ing.support.SafeOnItemClickListener;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.UIUtils;

import java.io.File;

/**
 * Serves as its own loader callbacks for the photo cursor and as the item-click handler, which is
 * handed to the grid wrapped in a SafeOnItemClickListener.
 */
public class ImageChooserFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    public static final boolean DEBUG = false;
    public static final String TAG = ImageChooserFragment.class.getSimpleName();

    /**
     * The loader callbacks act only on this id, so any other id yields a null loader and is
     * ignored on finish or reset.
     */
    static final int LOADER_USER_PHOTOS_EXTERNAL = 1;
    /**
     * This is an optional args key whose value filters photos to one bucket column value;
     * onActivityCreated passes null args, so the whole library loads.
     */
    static final String LOADER_PHOTOS_BUCKETS_PARAM = "bucket_id";

    @InjectView(R.id.gridview) GridView mGridView;
    @InjectView(R.id.footer) ViewGroup mFooter;
    @InjectView(R.id.camera) ImageView mCameraIcon;
    @InjectView(R.id.checkbox) CheckBox mQualityCheckBox;
    @InjectView(R.id.text) TextView mQualityText;

    private ImageChooserAdapter mAdapter;
    private ImageFetcher mImageFetcher;
    /**
     * Thumbnail size and spacing are pixel values from dimension resources, used both to size the
     * fetcher and for the column arithmetic in updateNumColumns.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;

    /**
     * This selection store comes from ImageChooser.getInstance(), and all toggling, quality
     * changes and selection counts go through it.
     */
    private ImageChooser mSelectionsController;
    /**
     * The listener is kept so addOnSelectionChangeListener can tell whether it already registered
     * one; null means none is set.
     */
    private ImageChooser.OnSelectionChangeListener mOnSelectionChangeListener;
    /**
     * Holds the output file of a pending camera capture; it is set on the camera click and cleared
     * in onCameraResult, so each file is handled once.
     */
    private File mFile;

    /**
     * Attaches an empty arguments bundle, since the fragment takes no parameters.
     */
    public static ImageChooserFragment newInstance() {
        final ImageChooserFragment fragment = new ImageChooserFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageChooserFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelectionsController = ImageChooser.getInstance();

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_chooser_thumb);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_chooser_spacing);

        // The fetcher is sized to the thumbnail dimension and shows the placeholder drawable until
        // each image has loaded.
        mImageFetcher = ImageFetcher.createDefault(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.chooser_thumb_place_holder);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.frag_image_chooser, container, false);
        Views.inject(this, v);

        // Pushes the checkbox's inflated state into the controller before any change listener
        // exists, so the controller matches the box even if onViewCreated never changes it.
        mSelectionsController.setQuality(mQualityCheckBox.isChecked());

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    // Any state other than a fling, including idle and touch scrolling, resumes
                    // loading so pending thumbnails appear.
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // The adapter is created before the layout listener is added, so updateNumColumns finds
        // it; it is attached to the grid only in onActivityCreated.
        mAdapter = new ImageChooserAdapter(getActivity(), mImageFetcher);

        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the
        // height of each view so we get square thumbnails.
        mGridView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass, but updateNumColumns stops early once a
                        // column count is set.
                        updateNumColumns();
                    }
                });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // The listener is attached before the setChecked call below, so the Wi-Fi default reaches
        // the controller whenever it changes the box; CompoundButton fires only on an actual
        // change.
        mQualityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSelectionsController.setQuality(isChecked);
            }
        });

        mCameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraIconClick();
            }
        });

        // The quality box starts checked only when the device is on Wi-Fi.
        mQualityCheckBox.setChecked(NetworkUtils.isUsingWifi(getActivity()));
    }

    /**
     * Creates the destination file first and keeps it in mFile, then starts the camera with that
     * file's Uri; onCameraResult later reads mFile back.
     */
    private void onCameraIconClick() {
        mFile = MiscUtils.createMediaFile();
        final Uri uri = Uri.fromFile(mFile);
        UIUtils.showCameraForResult(this, uri);
    }

    private void onCameraResult() {
        // A result that arrives with no pending file is ignored.
        if (mFile != null) {
            final Uri uri = Uri.fromFile(mFile);
            // The field is cleared before processing, so a repeated result cannot add the same
            // file again.
            mFile = null;

            // media scan is skipped on Moto Defy devices
            if (!MiscUtils.isMotoDefy()) {
                MiscUtils.mediaScan(getActivity(), uri);
            }

            // The camera photo replaces any grid selections, leaving exactly one. The host, which
            // must be an ImageChooserActivity, then advances as if Next had been chosen.
            final ImageInfo info = ImageChooser.convertToImageInfo(getActivity(), uri);
            mSelectionsController.clearSelections();
            mSelectionsController.addSelection(info);

            ((ImageChooserActivity)getActivity()).onMenuNext();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);
        // Only successful results are processed; after a cancelled capture mFile stays set until
        // the next camera click overwrites it.
        if (resultCode == Activity.RESULT_OK) {
            // camera request
            if (reqCode == 261) {
                onCameraResult();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an ActionBarActivity or this cast throws; onResume later replaces this
        // generic title with one that shows the selection count.
        final ActionBarActivity activity = (ActionBarActivity)getActivity();
        activity.getSupportActionBar().setTitle(R.string.page_title_image_chooser);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new SafeOnItemClickListener(this));

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of starting a new query.
        getLoaderManager().initLoader(LOADER_USER_PHOTOS_EXTERNAL, null, this);
    }

    private void updateNumColumns() {
        if (mAdapter == null) {
            return;
        }

        final int numColumns = mAdapter.getNumColumns();

        // no need update
        if (numColumns != 0) {
            // A nonzero count means the columns were already computed, so later layout passes skip
            // the work.
            return;
        }

        // For example, width 1080, thumb 200 and spacing 10 give 1080 / 210 = 5 columns by integer
        // division, which Math.floor receives as an already whole number, and a column width of
        // 1080 / 5 - 10 = 206, used as the item height so the cells are square.
        int columns = (int) Math.floor(
                mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing)
        );

        // before gridview's layout or ...
        if (columns <= 0) {
            // A width of 0 before the first layout, or one narrower than a thumb plus spacing,
            // yields 0 columns and leaves the adapter untouched until a later layout pass.
            return;
        }

        final int columnWidth = (mGridView.getWidth() / columns) - mImageThumbSpacing;

        mAdapter.setNumColumns(columns);
        mAdapter.setItemHeight(columnWidth);
    }

    /**
     * Registers at most one listener; a second call while one is held does nothing.
     */
    private void addOnSelectionChangeListener() {
        if (mOnSelectionChangeListener == null) {
            mOnSelectionChangeListener = new ImageChooser.OnSelectionChangeListener() {
                @Override
                public void onSelectionChanged(ImageInfo info, int newSize) {
                    updateTitle(newSize);
                }
            };

            mSelectionsController.setOnSelectionChangeListener(mOnSelectionChangeListener);
        }
    }

    /**
     * Sets the controller's listener to null unconditionally, so calling it again from onDestroy
     * after onPause is harmless.
     */
    private void removeOnSelectionChangeListener() {
        mSelectionsController.setOnSelectionChangeListener(null);
        mOnSelectionChangeListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets fetcher tasks run normally again after onPause told them to exit early.
        mImageFetcher.setExitTasksEarly(false);
        // Redraws the grid so it shows selections changed while the fragment was paused, and syncs
        // the title before the listener takes over.
        mAdapter.notifyDataSetChanged();
        updateTitle(mSelectionsController.getSelectionsSize());
        addOnSelectionChangeListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause is cleared as well as exit-early being set, so a fling in progress when the
        // fragment leaves does not keep the fetcher paused on its return.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        removeOnSelectionChangeListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageFetcher != null) {
            mImageFetcher.clearCache();
        }
        removeOnSelectionChangeListener();
    }

    /**
     * isAdded stops selection callbacks from touching resources while the fragment has no
     * activity. A count of zero shows the empty title; otherwise the count, for example 3, is
     * formatted into the title string.
     */
    private void updateTitle(int size) {
        if (isAdded()) {
            if (size == 0) {
                setActionBarTitle(getString(R.string.image_chooser_title_empty));
            } else {
                setActionBarTitle(getString(R.string.image_chooser_title_format, size));
            }
        }
    }

    private void setActionBarTitle(CharSequence title) {
        final ActionBarActivity activity = (ActionBarActivity)getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;

        switch (id) {
            case LOADER_USER_PHOTOS_EXTERNAL:
                String whereClause = null;
                String whereClauseValues[] = null;

                if (args != null && args.containsKey(LOADER_PHOTOS_BUCKETS_PARAM)) {
                    // The bucket value goes in as a selection argument behind the ? placeholder
                    // rather than being spliced into the SQL text.
                    whereClause = LOADER_PHOTOS_BUCKETS_PARAM + " = ?";
                    whereClauseValues = new String[] {
                            args.getString(LOADER_PHOTOS_BUCKETS_PARAM)
                    };
                }

                // Queries ImageInfo's projection ordered by date added, newest first, with reloads
                // on content change turned on.
                cl = new MediaImageCursorLoader(getActivity(), ImageInfo.MEDIA_STORE_CONTENT_URI,
                        ImageInfo.PHOTOS_PROJECTION, whereClause,
                        whereClauseValues, ImageInfo.PHOTOS_ORDER_BY, true);
                break;
        } // switch

        return cl;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case LOADER_USER_PHOTOS_EXTERNAL:
                // Drops the adapter's cursor reference when the loader resets its data.
                mAdapter.swapCursor(null);
                break;
        } // switch
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_USER_PHOTOS_EXTERNAL:
                mAdapter.swapCursor(data);

                // Scrolls to the top, which holds the newest photo because the query sorts newest
                // first.
                mGridView.setSelection(0); // select new photo
                if (DEBUG) {
                    dumpData(data);
                }
                break;
        } // switch
    }

    /**
     * Runs only when DEBUG is on; it logs each row's id and file path, leaving the cursor moved
     * past its last row.
     */
    private void dumpData(Cursor cursor) {
        if (cursor != null) {
            final int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                Log.v(TAG, "dumpData() id=" + cursor.getLong(idIndex) + " path=" + cursor
                        .getString(pathIndex));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid item is a Cursor, and convertToImageInfo builds the ImageInfo from the tapped
        // row.
        final Cursor cursor = (Cursor)adapterView.getItemAtPosition(position);
        if (cursor != null) {
            final ImageInfo info = ImageChooser.convertToImageInfo(cursor);
            if (info != null) {
                // When the controller reports the limit case, nothing is toggled and the toast
                // shows; otherwise the grid is redrawn only if toggleSelection reports a change.
                if (mSelectionsController.isShowEnoughToast(info)) {
                    showSelectionsFullToast();
                } else {
                    final boolean toggle = mSelectionsController.toggleSelection(info);
                    if (toggle) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Runs on every tap, even when nothing changed, so menu items that depend on the
        // selections are rebuilt.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Formats the controller's maximum selection count into the message and shows it through the
     * host, which must be a BaseActivity.
     */
    private void showSelectionsFullToast() {
        final String text = getString(R.string.msg_image_chooser_full_format,
                mSelectionsController.getMaxSelectCount());

        ((BaseActivity)getActivity()).showToast(text);
    }

    /**
     * A CursorLoader that can ignore content-change notifications, keeping its current cursor
     * instead of reloading.
     */
    static class MediaImageCursorLoader extends CursorLoader {
        private final boolean mRequeryOnChange;

        public MediaImageCursorLoader(Context context, Uri uri,
                String[] projection, String selection,
                String[] selectionArgs, String orderBy, boolean requeryOnChange) {
            super(context, uri, projection, selection, selectionArgs, orderBy);
            mRequeryOnChange = requeryOnChange;
        }

        /**
         * Content changes only trigger a reload when requeryOnChange is set.
         */
        @Override
        public void onContentChanged() {
            if (mRequeryOnChange) {
                super.onContentChanged();
            }
        }
    }
}
