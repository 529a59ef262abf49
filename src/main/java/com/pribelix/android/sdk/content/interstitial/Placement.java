package com.pribelix.android.sdk.content.interstitial;

/**
 * A place in the app where an interstitial may be shown, named by its uri.
 */
public class Placement {
    private final String uri;

    public Placement(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
