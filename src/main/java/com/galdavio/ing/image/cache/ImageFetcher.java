/*
 * loadImage answers from an LRU cache keyed by uri and size, or shows the placeholder and queues a
 * decode on a two-thread pool. Each worker waits on mPauseLock while work is paused, decodes
 * through BitmapUtils, caches the bitmap and posts it to the main thread. There it is shown only
 * if the view still waits for that uri. setPauseWork and setExitTasksEarly steer the workers;
 * setExitTasksEarly also wakes paused ones so they can quit.
 */
package com.galdavio.ing.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.galdavio.ing.utils.BitmapUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local pictures into ImageViews, decoded off the main thread at about the image size and
 * kept in a memory cache. Work can be paused (while a grid flings) and cut short (when the screen
 * goes away).
 */
public class ImageFetcher {

    private final Context mContext;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The uri each view waits for, so a recycled view shows only its latest picture. */
    private final Map<ImageView, Uri> mPending = new WeakHashMap<ImageView, Uri>();
    private final Object mPauseLock = new Object();

    private int mImageSize;
    private int mLoadingImage;
    private boolean mPauseWork;
    private volatile boolean mExitTasksEarly;

    public ImageFetcher(Context context, int imageSize) {
        // Only the application context is stored, so the fetcher does not keep the passed
        // activity.
        mContext = context.getApplicationContext();
        mImageSize = imageSize;
        // An eighth of the heap, counted in KB.
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB to match the limit; a 200x200 bitmap with 800 bytes per row counts
                // 800 * 200 / 1024 = 156.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public static ImageFetcher createDefault(Fragment fragment, int size) {
        return new ImageFetcher(fragment.getActivity(), size);
    }

    /** The drawable shown while a picture loads. */
    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void setImageSize(int size) {
        mImageSize = size;
    }

    public void loadImage(final Uri uri, final ImageView imageView) {
        if (uri == null) {
            return;
        }
        // Captured now, so a later setImageSize changes neither this load nor its key.
        final int size = mImageSize;
        // The size is part of the key, so one picture at two sizes is cached twice.
        final String key = uri + "#" + size;
        Bitmap cached = mMemoryCache.get(key);
        // Recorded even on a cache hit, so an older load still pending for this view will not
        // replace the picture.
        mPending.put(imageView, uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mLoadingImage != 0) {
            imageView.setImageResource(mLoadingImage);
        } else {
            imageView.setImageDrawable(null);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    // Exit overrides pause, so a waiting worker stops once the exit flag is set
                    // and it is woken.
                    while (mPauseWork && !mExitTasksEarly) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (mExitTasksEarly) {
                    return;
                }
                final Bitmap bitmap = BitmapUtils.getImage(mContext, uri, size);
                if (bitmap == null) {
                    // A failed decode leaves the placeholder in place.
                    return;
                }
                mMemoryCache.put(key, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread: while decoding, the view may have been
                        // given another uri, or the screen may have gone.
                        if (!mExitTasksEarly && uri.equals(mPending.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** While paused, waiting loads don't start; resuming lets them go on. */
    public void setPauseWork(boolean pause) {
        synchronized (mPauseLock) {
            mPauseWork = pause;
            if (!pause) {
                // notifyAll wakes every paused worker; each rechecks the loop condition before
                // going on.
                mPauseLock.notifyAll();
            }
        }
    }

    /** Set, loads not yet done are dropped; cleared, loads run again. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also unpauses, so paused workers wake and see the exit flag instead of waiting on.
        setPauseWork(false);
    }

    public void clearCache() {
        mMemoryCache.evictAll();
    }
}
