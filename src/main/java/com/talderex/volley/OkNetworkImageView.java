/*
 * Keeps one image request per view. setImageUrl cancels the previous request unless it has the
 * same URL, then asks the loader, whose callback shows the bitmap through show. A failed load and
 * setImageBitmap clear mContainer, so a later call with the same URL loads again. show hands the
 * bitmap to the displayer when there is one, otherwise to ImageView.
 */
package com.talderex.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * An ImageView that shows the image of a URL, loaded through an OkImageLoader, directly or
 * through a BitmapDisplayer.
 */
public class OkNetworkImageView extends ImageView {

    /**
     * Told when the image of the current URL arrives or fails.
     */
    public interface OnImageLoadListener {

        void onImageLoaded(OkNetworkImageView view, Bitmap bitmap);

        void onImageFailed(OkNetworkImageView view, VolleyError error);
    }

    /**
     * The request for the URL now shown or loading, or null when there is none.
     */
    private ImageContainer mContainer;

    public OkNetworkImageView(Context context) {
        super(context);
    }

    public OkNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OkNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, OkImageLoader loader) {
        setImageUrl(url, loader, null, null);
    }

    /**
     * Loads the URL unless it is the one already shown or loading; an empty URL clears the view.
     */
    public void setImageUrl(String url, OkImageLoader loader, final OnImageLoadListener listener,
            final BitmapDisplayer displayer) {
        if (mContainer != null) {
            // An equal URL returns at once, so the listener and displayer passed along with it are
            // not used.
            if (mContainer.getRequestUrl().equals(url)) {
                return;
            }
            mContainer.cancelRequest();
            mContainer = null;
        }
        // A null loader also clears the view, just like an empty URL.
        if (TextUtils.isEmpty(url) || loader == null) {
            setImageDrawable(null);
            return;
        }
        // On a cache hit, Volley calls onResponse from inside get with isImmediate set, before
        // mContainer is assigned.
        mContainer = loader.get(url, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    show(bitmap, displayer);
                    if (listener != null) {
                        listener.onImageLoaded(OkNetworkImageView.this, bitmap);
                    }
                } else if (isImmediate) {
                    setImageDrawable(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mContainer = null;
                if (listener != null) {
                    listener.onImageFailed(OkNetworkImageView.this, error);
                }
            }
        });
    }

    /**
     * Shows a bitmap in place of any URL's image.
     */
    public void setImageBitmap(Bitmap bitmap, BitmapDisplayer displayer) {
        // Cancelling the pending load keeps a late response from replacing this bitmap.
        if (mContainer != null) {
            mContainer.cancelRequest();
            mContainer = null;
        }
        show(bitmap, displayer);
    }

    private void show(Bitmap bitmap, BitmapDisplayer displayer) {
        // A null bitmap always goes to setImageBitmap and clears the view, even when a displayer
        // is given.
        if (displayer != null && bitmap != null) {
            displayer.display(bitmap, this);
        } else {
            // Calls ImageView's one-argument setImageBitmap, not the two-argument overload above,
            // so it does not recurse.
            setImageBitmap(bitmap);
        }
    }
}
