package com.pribelix.android.sdk;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/**
 * Sets the library options to be used to initialise the Pribelix library
 */
public class Options {

    public String appKey;
    public String portfolioAppKey;
    public String trackingId;
    public String portfolioTrackingId;
    public List<JSONObject> registrationTags;
    public boolean locationUpdatesEnabled;
    public String gcmSenderId;
    public Intent appOpenInterstitialIntent;
    public boolean disableAutoActivityTracking;

    public Options() {
        // Auto activity tracking stays on unless this is set.
        disableAutoActivityTracking = false;
    }
}
