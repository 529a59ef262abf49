package com.evvazo.android.betdaqplus;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
