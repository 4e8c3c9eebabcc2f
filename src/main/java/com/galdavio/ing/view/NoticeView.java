/*
 * Badge view that inflates a layout holding an image and a count label, binds both through Butter
 * Knife, and forwards image loading to the inner network image view. The count given to setNotice
 * is kept in mCount and drives the label's text and visibility, so incrNotice adds one to it
 * without reading the label back.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.talderex.volley.BitmapDisplayer;
import com.talderex.volley.OkImageLoader;
import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.R;

@SuppressWarnings("unused")
public class NoticeView extends RelativeLayout {

    @InjectView(R.id.notice)
    TextView mNotice;

    @InjectView(R.id.image)
    OkNetworkImageView mImage;

    int mCount;

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation must come before Views.inject, which looks up the image and label among the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_notice, this);

        Views.inject(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoticeView);
        if (a != null) {
            // The imagePadding attribute, 0 when absent, pads all four sides of the image alike.
            int padding = (int) a.getDimension(R.styleable.NoticeView_imagePadding, 0);
            mImage.setPadding(padding , padding, padding, padding);
            a.recycle();
        }
    }

    public void setImageUrl(String url, OkImageLoader loader) {
        mImage.setImageUrl(url, loader);
    }

    public void setImageUrl(String url, OkImageLoader loader, OkNetworkImageView.OnImageLoadListener listener, BitmapDisplayer displayer) {
        mImage.setImageUrl(url, loader, listener, displayer);
    }

    public void setImageResource(int resourceId) {
        mImage.setImageResource(resourceId);
    }

    public void setNotice(int notice) {
        mCount = notice;
        if (notice > 0) {
            mNotice.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so an empty badge keeps its space in the layout.
            mNotice.setVisibility(View.INVISIBLE);
        }
        // From 100 up the label shows "N": 7 gives "7", while 250 gives "N".
        String text = notice < 100 ? String.valueOf(notice) : "N";
        mNotice.setText(text);
    }

    public int getNotice() {
        // The count last set, which the label shows as "N" from 100 on.
        return mCount;
    }

    public void incrNotice() {
        int notice = getNotice();
        notice += 1;
        setNotice(notice);

    }
}
