/*
 * Holds the service URLs as public static fields that configureEndpoints fills from the
 * application context. It picks the staging set when the package name contains either staging
 * package id, and the production set otherwise. Until configureEndpoints runs, every URL field is
 * null, and the helpers concatenate onto those fields, so calling them first yields strings
 * beginning with "null". Each configure method overwrites all sixteen fields in place.
 */
package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;

public class PribelixEndpoints {

    /**
     * These ids are matched with contains, not equals, so any package name that includes one of
     * them, for example with an extra suffix, also selects staging.
     */
    private static final String STAGING_DEV_APP_PACKAGE = "com.pribelix.devappstaging";
    private static final String STAGING_TEST_APP_PACKAGE = "com.pribelix.android.sdk.test.devappstaging";

    /**
     * These fields are non-final and public, so any code can reassign them; one of the two
     * configure methods sets each of them.
     */
    public static String pushUrl;
    public static String mdnABTestingUrl;
    public static String feedUrl;
    public static String feedQueueUrl;
    public static String tagUrl;
    public static String tagTrackingUpdateUrl;
    public static String sessionStartUrl;
    public static String sessionEndUrl;
    public static String appEventUrl;
    public static String trackingIdUrl;
    public static String geoFenceUrl;
    public static String contentServiceUrl;
    public static String richInboxCheckStateUrl;
    public static String richInboxGetMessageUrl;
    public static String richInboxMarkDeleteUrl;
    public static String richInboxMarkReadUrl;

    private static boolean isRunningStaging (Context applicationContext) {
        return ( applicationContext.getPackageName().contains(STAGING_DEV_APP_PACKAGE) ||
                applicationContext.getPackageName().contains(STAGING_TEST_APP_PACKAGE));
    }

    /**
     * This must run before any URL field or helper is used. The choice depends only on the package
     * name of the given context.
     */
    public static void configureEndpoints (Context applicationContext) {
        if (isRunningStaging(applicationContext)) configureStagingEndpoints();
        else configureProductionEndpoints();
    }

    private static void configureProductionEndpoints (){
        pushUrl = "https://ws.pribelix.com/v1/device";
        mdnABTestingUrl = "https://mdn.pribelix.com/message/analytics";

        feedUrl = "https://api.pribelix.com/1.0/feed";
        feedQueueUrl = "https://api.pribelix.com/1.0/feed-queue";

        tagUrl = "https://tags.pribelix.com/api";
        tagTrackingUpdateUrl = "https://tags.pribelix.com/api/trackingUpdate";

        sessionStartUrl = "https://api.pribelix.com/0.8/session";
        sessionEndUrl = "https://api.pribelix.com/0.8/session/end";
        appEventUrl = "https://api.pribelix.com/0.8/register_app_event";
        trackingIdUrl = "https://api.pribelix.com/0.8/session/tracking_id";
        geoFenceUrl = "https://geodata.pribelix.com/v1/geo/session";

        contentServiceUrl = "https://content-webservice.pribelix.com";

        // The four rich inbox URLs share this one base, so a host change here covers all of them;
        // the staging method keeps its own separate base.
        String richInboxBaseUrl = "https://rims.pribelix.com/rich-mail-center-api";
        richInboxCheckStateUrl = richInboxBaseUrl + "/check-state";
        richInboxGetMessageUrl = richInboxBaseUrl + "/get-notification";
        richInboxMarkDeleteUrl = richInboxBaseUrl + "/mark-deleted";
        richInboxMarkReadUrl = richInboxBaseUrl + "/mark-read";
    }


    /**
     * Sets the same sixteen fields as the production method, over plain http to a separate set of
     * staging hosts.
     */
    private static void configureStagingEndpoints () {
        pushUrl = "http://fwd.ws.stageotherlevels.com/v1/device";
        mdnABTestingUrl = "http://fwd.mdn.stageotherlevels.com/message/analytics";

        feedUrl = "http://fwd.feed.stageotherlevels.com/1.0/feed";
        feedQueueUrl = "http://fwd.feed.stageotherlevels.com/1.0/feed-queue";

        tagUrl = "http://fwd.tags.stageotherlevels.com/api";
        tagTrackingUpdateUrl = "http://fwd.tags.stageotherlevels.com/api/trackingUpdate";

        sessionStartUrl = "http://fwd.api2.stageotherlevels.com/0.8/session";
        sessionEndUrl = "http://fwd.api2.stageotherlevels.com/0.8/session/end";
        appEventUrl = "http://fwd.api2.stageotherlevels.com/0.8/register_app_event";
        trackingIdUrl = "http://fwd.api2.stageotherlevels.com/0.8/session/tracking_id";
        geoFenceUrl = "http://fwd.geodata.stageotherlevels.com/v1/geo/session";

        contentServiceUrl = "http://fwd.mobile.stageotherlevels.com";

        String richInboxBaseUrl = "http://fwd.rich-read-webservice.stageotherlevels.com/rich-mail-center-api";
        richInboxCheckStateUrl = richInboxBaseUrl + "/check-state";
        richInboxGetMessageUrl = richInboxBaseUrl + "/get-notification";
        richInboxMarkDeleteUrl = richInboxBaseUrl + "/mark-deleted";
        richInboxMarkReadUrl = richInboxBaseUrl + "/mark-read";
    }

    /**
     * Only the tracking id and uri pass through Uri.encode; appKey is inserted as is. The result
     * has the form contentServiceUrl/appKey/trackingID/interstitial/uri.
     */
    public static String getInterstitialUrl(String appKey, String trackingID, String uri) throws UnsupportedEncodingException {
        return contentServiceUrl+"/"+appKey+"/"+ Uri.encode(trackingID, "UTF-8")+"/interstitial/"+Uri.encode(uri, "UTF-8");
    }

    public static String deleteTagUrl(String appKey, String trackingID) {
        return tagUrl+"/apps/"+appKey+"/tracking/"+trackingID+"/tag/*";
    }

    /**
     * Uses the same path as deleteTagUrl with the tag name in place of the asterisk. App k,
     * tracking t and tag color give tagUrl + "/apps/k/tracking/t/tag/color".
     */
    public static String getTagUrl(String appKey, String trackingID, String tagName) {
        return tagUrl+"/apps/"+appKey+"/tracking/"+trackingID+"/tag/"+tagName;
    }

    /**
     * Appends the app key and device id as two unencoded path segments: k and d give geoFenceUrl +
     * "/k/d".
     */
    public static String getGeoFenceUrl(String appKey, String deviceId) {
        return geoFenceUrl + "/" + appKey + "/" + deviceId;
    }
}
