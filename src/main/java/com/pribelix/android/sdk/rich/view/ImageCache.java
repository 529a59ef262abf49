package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;

// SKELETON: to be written (issue 8)
public class ImageCache {
    public static Bitmap getBitmapFromMemCache(String url) { return null; }

    public static void addBitmapToMemoryCache(String url, Bitmap bitmap) { }
}
