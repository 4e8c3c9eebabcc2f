/*
 * Hosts the image grid fragment and acts on its Next menu button. On create it reads the mode
 * flag, button label, text and thing id from the launching intent, then clears the shared
 * selection. The Next button is enabled only while the shared ImageChooser holds at least one
 * image. Pressing it either returns the selection to the caller as a result, or opens
 * ComposeActivity with the images, quality flag, text and thing id, then finishes.
 */
package com.galdavio.ing.image;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.app.ComposeActivity;
import com.galdavio.ing.utils.StringUtils;

import java.util.ArrayList;

/**
 * 
 * 图片选择
 * <br><br>
 */
public class ImageChooserActivity extends BaseActivity {

    public static final boolean DEBUG = false;
    public static final String TAG = ImageChooserActivity.class.getSimpleName();

    private boolean mNeedResult;
    private String nextString;
    private String extraString;
    private int thingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        mNeedResult = getIntent().getBooleanExtra(ImageChooser.EXTRA_BOOLEAN, false);
        nextString = getIntent().getStringExtra("intent_key_next_string");
        extraString = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // -1 when the launcher supplied no thing id.
        thingId = getIntent().getIntExtra("extra_thing_id", -1);
        // The singleton outlives activities, so any selection left from an earlier visit is
        // dropped here.
        ImageChooser.getInstance().clearSelections();
        setContentView(R.layout.act_image_chooser);

        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showImageChooser();

    }

    private void showImageChooser() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = ImageChooserFragment.newInstance();
        ft.replace(R.id.container, fragment);
        // Committing while allowing state loss avoids IllegalStateException if the state has
        // already been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_imagechooser, menu);
        final MenuItem item = menu.findItem(R.id.menu_next);
        if (null != item) {
            // A custom action view takes the clicks itself, so they are routed back to
            // onOptionsItemSelected by hand.
            MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageChooserActivity.this.onOptionsItemSelected(item);
                }
            });

            // Without a supplied label, the button keeps the text from its layout.
            if (StringUtils.isNotEmpty(nextString)) {
                TextView nextBtn = (TextView) MenuItemCompat.getActionView(item).findViewById(R.id.menu_next_btn);
                nextBtn.setText(nextString);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.menu_next);
        if (null != item) {
            final View nextBtn = MenuItemCompat.getActionView(item).findViewById(R.id.menu_next_btn);
            // Each time the menu is prepared, both the item and its button follow whether at least
            // one image is selected.
            if (ImageChooser.getInstance().getSelections().size() > 0) {
                item.setEnabled(true);
                if (null != nextBtn) {
                    nextBtn.setEnabled(true);
                }
            } else {
                item.setEnabled(false);
                if (null != nextBtn) {
                    nextBtn.setEnabled(false);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (R.id.menu_next == id) {
            onMenuNext();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onMenuNext() {
        // mNeedResult comes from EXTRA_BOOLEAN, which is true only in the
        // showImageChooserWithResult launchers.
        if (mNeedResult) {
            onResultBack();
        } else {
            resultNext(this);
        }
    }

    /**
     * 带上选择结果进入发布页面
     * @param activity
     */
    protected void resultNext(BaseActivity activity) {
        ImageChooser selectionsController = ImageChooser.getInstance();
        // Copied because getSelections returns the live list, which is cleared just below.
        final ArrayList<Parcelable> list = new ArrayList<Parcelable>(selectionsController.getSelections());
        // An empty selection shows a toast and keeps the user on this screen.
        if (list.size() == 0) {
            activity.showToast(R.string.image_chooser_title_empty);
        } else {
            selectionsController.clearSelections();
            Intent intent = new Intent(activity, ComposeActivity.class);
            intent.putParcelableArrayListExtra(ImageChooser.EXTRA_RESULT, list);

            intent.putExtra(ImageChooser.EXTRA_QUALITY, selectionsController.getQuality());
            intent.putExtra(Intent.EXTRA_TEXT, extraString);
            intent.putExtra("extra_thing_id", thingId);
            activity.startActivity(intent);
            // Finishing means Back from the compose page does not return to the chooser.
            activity.finish();
        }
    }

    /**
     * 返回选择结果
     */
    private void onResultBack() {
        ImageChooser selectionsController = ImageChooser.getInstance();
        // Unlike resultNext, an empty list is still returned with RESULT_OK, though the Next
        // button is disabled in that case.
        final ArrayList<Parcelable> list = new ArrayList<Parcelable>(selectionsController.getSelections());
        selectionsController.clearSelections();

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(ImageChooser.EXTRA_RESULT, list);
        setResult(RESULT_OK, intent);
        finish();
    }
}
