package com.pribelix.android.sdk.internal.content.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

// SKELETON: to be written (issue 5)
public class InterstitialService {
    public InterstitialService(Settings settings, HttpClient httpClient) {
    }

    public void registerForAppOpen(Intent intent) {
    }

    public void usePlacement(Placement placement, Intent intent, Activity activity) {
    }

    public void appOpenInterstitialPlacement(Activity activity) {
    }
}
