package com.pribelix.android.sdk.internal.content.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the interstitial of a placement and, when there is content, starts the caller's intent
 * with it.
 */
public class InterstitialService {
    /** The string extra that carries the interstitial's content in the started intent. */
    public static final String INTERSTITIAL_CONTENT_EXTRA = "com.pribelix.android.sdk.INTERSTITIAL_CONTENT";
    /** The placement used for the interstitial shown when the app opens. */
    public static final String APP_OPEN_PLACEMENT_URI = "app-open";

    private Settings settings;
    private HttpClient httpClient;
    private PayloadBuilder payloadBuilder;
    private Intent appOpenIntent;

    public InterstitialService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.payloadBuilder = new PayloadBuilder(settings);
    }

    public void registerForAppOpen(Intent intent) {
        this.appOpenIntent = intent;
    }

    /**
     * Fetches the placement's interstitial; an answer with content starts the intent from the
     * activity, anything else starts nothing.
     */
    public void usePlacement(Placement placement, final Intent intent, final Activity activity) {
        try {
            String url = PribelixEndpoints.getInterstitialUrl(settings.getAppKey(), settings.getTrackingId(), placement.getUri());
            httpClient.httpPost(url, payloadBuilder.constructGetInterstitialBodyContent(), new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OlAndroidLibrary: Interstitial request failed", e);
                }

                @Override
                public void onError(String responseData, int code) {
                    Logger.d("OlAndroidLibrary: No interstitial, status " + code);
                }

                @Override
                public void onResponse(String responseData) {
                    try {
                        String content = new JSONObject(responseData).optString("content");
                        if (content.length() > 0) {
                            intent.putExtra(INTERSTITIAL_CONTENT_EXTRA, content);
                            activity.startActivity(intent);
                        } else {
                            Logger.d("OlAndroidLibrary: Interstitial has no content");
                        }
                    } catch (JSONException e) {
                        Logger.e("OlAndroidLibrary: Interstitial answer is not JSON", e);
                    }
                }
            });
        } catch (JSONException | IOException e) {
            Logger.e("OlAndroidLibrary: Interstitial request not sent", e);
        }
    }

    /**
     * Shows the app-open interstitial when an app-open intent was registered.
     */
    public void appOpenInterstitialPlacement(Activity activity) {
        if (appOpenIntent != null) {
            usePlacement(new Placement(APP_OPEN_PLACEMENT_URI), appOpenIntent, activity);
        }
    }
}
