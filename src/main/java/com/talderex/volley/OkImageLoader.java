/*
 * Builds Volley's ImageLoader over an LRU memory cache sized in bytes. The constructor sets the
 * cache limit from the maximum heap, and sizeOf charges each bitmap its pixel bytes, so eviction
 * follows memory and not the number of bitmaps.
 */
package com.talderex.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Loads images through a request queue and keeps the decoded bitmaps in a memory cache of an
 * eighth of the heap. ImageListener and ImageContainer are Volley's.
 */
public class OkImageLoader extends ImageLoader {

    public OkImageLoader(RequestQueue queue) {
        // Math.min keeps the byte count within int range before the cast; a 256 MB maximum heap
        // gives a 32 MB cache.
        super(queue, new MemoryCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8,
                Integer.MAX_VALUE)));
    }

    static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {

        MemoryCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Row bytes times height is the pixel memory: a 100 by 100 ARGB_8888 bitmap has
            // 400-byte rows and costs 40000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
