package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The card images in memory, by image URL, shared by the whole process. It holds up to an eighth
 * of the VM's memory, dropping the least recently used images first.
 */
public class ImageCache {
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    // sized in kilobytes, like the cache's maximum
                    return bitmap.getByteCount() / 1024;
                }
            };

    public static Bitmap getBitmapFromMemCache(String url) {
        return memoryCache.get(url);
    }

    public static void addBitmapToMemoryCache(String url, Bitmap bitmap) {
        // A bitmap put under a URL already cached replaces the earlier one.
        memoryCache.put(url, bitmap);
    }
}
