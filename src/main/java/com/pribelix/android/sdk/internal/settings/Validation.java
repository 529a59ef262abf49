package com.pribelix.android.sdk.internal.settings;

public class Validation {
    private static final int APP_KEY_LENGTH = 32;

    private Validation() {
    }

    /**
     * An app key is valid when, normalised as Settings stores it, it is 32 characters long.
     */
    public static boolean isValidAppKey(String appKey) {
        // The null check comes first, so normalizeAppKey never receives null.
        return appKey != null && Settings.normalizeAppKey(appKey).length() == APP_KEY_LENGTH;
    }
}
