package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.notification.local.LocalNotificationService;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;
import com.pribelix.android.sdk.internal.tracking.event.EventService;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.internal.tracking.tag.TagService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.util.List;

import org.json.JSONObject;

/**
 * Facade and process-wide singleton. Every public call is handed to one of the services built in
 * the constructor, so the order those services are built in matters to the wiring below.
 */
public class OlAndroidLibrary {

    public static final String VERSION_NUMBER = "1.3.6";
    public static final String TEST_CONTEXT_CLASS_NAME = "com.pribelix.android.sdk.test.TestContext";

    /**
     * Set by init(), or lazily by getInstance() once an app key has been stored. It is static and
     * unsynchronised, and a later init() replaces it.
     */
    private static OlAndroidLibrary instance;
    /**
     * When true, registerResume and registerPause always forward to the session service, even
     * where lifecycle callbacks already do so.
     */
    private boolean testMode = false;

    /**
     * Public and mutable. It is read at call time by registerResume/registerPause, but only once
     * at init() to decide whether lifecycle callbacks are registered.
     */
    public boolean disableAutoActivityTracking;

    private InterstitialService interstitialService;
    private GeoLocationService geoLocationService;
    private SessionService sessionService;
    private RemoteNotificationService remoteNotificationService;
    private LocalNotificationService localNotificationService;
    private TagService tagService;
    private EventService eventService;

    private OlAndroidLibrary(Context context, Options options) {
        final String OLAL_VERSION_STRING = "OLAL-" + VERSION_NUMBER;
        Logger.d("OLAndroidLibrary Version: " + OLAL_VERSION_STRING);

        // Must run before anything else reads testMode. It is also the only place testMode is set.
        checkIfTestMode(context);
        logDeviceInfo();
        PribelixEndpoints.configureEndpoints(context);
        // Settings and HttpClient are obtained per context and shared by every service built
        // below.
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        this.interstitialService = new InterstitialService(settings, httpClient);
        // Location service is only created when location updates were requested in the options
        if (options != null && options.locationUpdatesEnabled) {
            // When options is null (as from getInstance), geoLocationService stays null, so
            // geoLocationUpdate and registerLocationUpdates would throw on that instance.
            this.geoLocationService = GeoLocationService.geoLocationService(context);
        }
        // The session service must exist before the remote notification and tag services, because
        // both take it as a dependency. The interstitial service must exist before the session
        // service for the same reason.
        this.sessionService = new SessionService(settings, httpClient, this.interstitialService);
        this.remoteNotificationService = new RemoteNotificationService(settings, httpClient, this.sessionService);
        this.localNotificationService = new LocalNotificationService(settings);
        this.tagService = new TagService(settings, httpClient, this.sessionService);
        this.eventService = new EventService(settings, httpClient);
    }

    /**
     * Initialises the Pribelix library using an App key, Portfolio App key and optional Registration Tags
     * @param application Android application object
     * @param options Preferences for initialising the Pribelix library
     */
    public static void init(Application application, Options options) throws LibraryException {
        Logger.d("OlAndroidLibrary: Initialising library with options...");

        if (application == null) {
            throw new InvalidOptionsException("Application cannot be null.");
        }

        // options is dereferenced here without a null check, so a null options throws
        // NullPointerException rather than InvalidOptionsException.
        if (!Validation.isValidAppKey(options.appKey)) {
            throw new InvalidOptionsException("App key is empty or invalid length.");
        }

        // We get a shared reference to Application context here, in order to be used across the whole library.
        Context context = application.getApplicationContext();
        // The instance is built before the settings below are written. A services constructor
        // therefore sees the previously stored app key and ids, not the ones in these options.
        instance = new OlAndroidLibrary(context, options);

        Settings settings = Settings.getInstance(context);
        settings.setAppKey(options.appKey);
        if (options.portfolioAppKey != null) {
            // The stored portfolio key is reset before the new one is written. When
            // portfolioAppKey is null, the stored one is kept as is.
            settings.resetPortfolioAppKey();
            settings.setPortfolioAppKey(options.portfolioAppKey);
        }
        // Null tracking ids leave any previously stored value in place rather than clearing it.
        if (options.trackingId != null) {
            settings.setTrackingId(options.trackingId);
        }
        if (options.portfolioTrackingId != null) {
            settings.setPortfolioTrackingId(options.portfolioTrackingId);
        }

        // This is safe only because the constructor created geoLocationService under the same
        // flag.
        if (options.locationUpdatesEnabled) {
            instance.registerLocationUpdates(true);
        }

        // Device registration is skipped for both a null and an empty sender id.
        if (options.gcmSenderId != null && !"".equals(options.gcmSenderId)) {
            instance.registerDevice(options.gcmSenderId, options.registrationTags);
        }

        if (options.appOpenInterstitialIntent != null) {
            instance.registerForAppOpenInterstitial(options.appOpenInterstitialIntent);
        }

        // This must be set before the check below, which reads it back through the getter.
        instance.setDisableAutoActivityTracking(options.disableAutoActivityTracking);

        // The ActivityLifecycle callbacks are only introduced in API 14, so we will need to check the version
        // and also check if auto activity tracking is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !instance.isDisableAutoActivityTracking()) {
            application.registerActivityLifecycleCallbacks(new OlActivityLifecycleCallbacks());
        }

        Logger.d("OlAndroidLibrary: Library has been initialised.");
    }

    /**
     * Gets an instance of the OLAndroidLibrary singleton.
     * @param context android context
     * @return a library instance that is ready for use if it has been initialised, otherwise an exception is thrown
     */
    public static OlAndroidLibrary getInstance(Context context) {
        Settings settings = Settings.getInstance(context);
        // Throws when no app key is stored, even if instance is non-null.
        if (settings.getAppKey() == null) {
            throw new LibraryInitialisationException("Please initialise the library before accessing it.");
        }
        if (instance == null) {
            instance = new OlAndroidLibrary(context, null);
        }

        return instance;
    }

    /**
     * Checks to see if test mode is enabled.
     *
     * This is enabled when the context object is of type TestContext.
     *
     */
    private void checkIfTestMode(Context context) {
        try {
            // Reflection is used so the test class is not required at runtime. When it is absent,
            // testMode stays false.
            Class<?> testContextClass = Class.forName(TEST_CONTEXT_CLASS_NAME);
            if (context != null && testContextClass.isInstance(context)) {
                testMode = true;
            }
        } catch (ClassNotFoundException e) {
            // Expected when the test context class is not present.
        }
    }

    /**
     * Returns whether the OLAndroidLibrary is initialised.
     * @return true if the library has been initialised
     */
    public static boolean isInitialised() {
        return instance != null;
    }

    /**
     * Used by mobile developers to register an App Open intent which specifies when an interstitial is to be loaded on app opening.
     * @param resultOnAppOpen Intent to launch an App Open Interstitial
     */
    public void registerForAppOpenInterstitial(Intent resultOnAppOpen) {
        this.interstitialService.registerForAppOpen(resultOnAppOpen);
    }

    /**
     * Used by a mobile developer to display an interstitial they have manually configured with a placement.
     * @param placement the placement to launch an interstitial for
     * @param resultOnInterstitial the intent containing the required interstitial content
     * @param currentActivity the activity currently shown
     */
    public void displayInterstitial(Placement placement, Intent resultOnInterstitial, Activity currentActivity) {
        this.interstitialService.usePlacement(placement, resultOnInterstitial, currentActivity);
    }

    /**
     * Requires that location updates were enabled in the options passed to init(). Otherwise
     * geoLocationService is null.
     */
    public void geoLocationUpdate(Location loc) {
        this.geoLocationService.geoLocationUpdate(loc);
    }

    public void registerLocationUpdates(boolean enabled) {
        this.geoLocationService.registerLocationUpdates(enabled);
    }

    /**
     * Used by an app to register the sender ID in order to send messages to an app/device using GCM (Google Cloud Messaging)
     * @param senderid Sender ID registered with GCM
     */
    public void registerDevice(String senderid) {
        // A null registration parameter list is passed on when no registration tags are given.
        this.remoteNotificationService.registerDevice(senderid, null);
    }

    public void registerDevice(String senderid, List<JSONObject> registrationParams) {
        this.remoteNotificationService.registerDevice(senderid, registrationParams);
    }

    /**
     * Unregister a device token for remote push notifications
     */
    public void unregisterDevice() {
        // A null token means the default device registration is unregistered, not an override
        // token.
        this.remoteNotificationService.unregisterUser(null);
    }

    /*
     * Register override device token for remote push notifications
     * @param rawDeviceToken The raw device UUID to be registered
     */
    public void registerDeviceWithToken(String rawDeviceToken) {
        this.remoteNotificationService.registerDeviceForToken(rawDeviceToken);
    }

    public void registerDeviceWithToken(String deviceToken, List<JSONObject> registrationParams) {
        this.remoteNotificationService.registerDeviceForToken(deviceToken, registrationParams);
    }

    /**
     * Unregister a device that uses an override Android push device token.
     * @param deviceToken The override device token to be unregistered
     */
    public void unregisterDeviceWithToken(String deviceToken) {
        this.remoteNotificationService.unregisterUser(deviceToken);
    }

    public void splitTestNotification(String notificationMsgText, String campaignGroupToken,
                                      OLAndroidAsyncResponseHandler resultOnNotificationSplitTest) {
        this.remoteNotificationService.splitTestNotification(notificationMsgText, campaignGroupToken, resultOnNotificationSplitTest);
    }

    public String scheduleLocalNotification(String aMessage, String campaignToken,
            long date, Class<? extends Activity> activityToOpen, int iconResourceId) {

        return this.localNotificationService.scheduleLocalNotification(aMessage, campaignToken, date,
                activityToOpen, iconResourceId);
    }

    public String scheduleLocalNotification(String aMessage, String campaignToken,
                                            long delayInMilliseconds, String metadata,
                                            Class<? extends Activity> activityToOpen,
                                            int iconResourceId) {

        return this.localNotificationService.scheduleLocalNotification(aMessage, campaignToken,
                delayInMilliseconds, metadata, activityToOpen, iconResourceId);
    }

    public String scheduleLocalNotification(Intent localNotification, String aMessage,
            String campaignToken, long delayInMilliseconds, String metadata,
            Class<? extends Activity> activityToOpen, int iconResourceId) {

        return this.localNotificationService.scheduleLocalNotification(localNotification, aMessage, campaignToken,
                delayInMilliseconds, metadata, activityToOpen, iconResourceId);
    }

    public void rescheduleLocalNotification(String scheduledLocalNotificationId, Intent localNotification,
            long delay) {
        this.localNotificationService.rescheduleLocalNotification(scheduledLocalNotificationId,
                localNotification, delay);
    }

    public void cancelScheduledLocalNotification(String localNotificationId) {

        this.localNotificationService.cancelScheduledLocalNotification(localNotificationId);
    }

    public void cancelScheduledLocalNotification(String localNotificationId, Intent intentToCancel) {
        this.localNotificationService.cancelScheduledLocalNotification(localNotificationId,
                intentToCancel);
    }

    public void clearAllPendingNotifications() {
        this.localNotificationService.clearAllPendingNotifications();
    }

    public void cancelAllScheduledLocalNotifications(Intent intentToCancel) {
    	this.localNotificationService.cancelAllScheduledLocalNotifications(intentToCancel);
    }

    public void cancelAllScheduledLocalNotifications() {
    	this.localNotificationService.cancelAllScheduledLocalNotifications();
    }

    public void clearAllScheduledLocalNotifications(Intent intentToCancel) {
    	this.localNotificationService.clearAllScheduledLocalNotifications(intentToCancel);
    }

    /**
     * Registers an activity resume with the session service.
     */
    public void registerResume(Activity activity) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // From API level 14 the activity lifecycle callbacks handle this, unless auto activity tracking
        // is disabled, in which case the activities must be managed by the user.
        // In test mode the call is always made.
        if (testMode || currentapiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isDisableAutoActivityTracking()) {
            this.sessionService.registerResume(activity);
        }
    }

    /**
     * Registers an activity pause with the session service.
     */
    public void registerPause(Activity activity) {
        // From API level 14 the activity lifecycle callbacks handle this, unless auto activity tracking
        // is disabled, in which case the activities must be managed by the user.
        // In test mode the call is always made.

        int currentapiVersion = Build.VERSION.SDK_INT;
        // This must stay in step with registerResume and with init(), or pauses will be
        // double-counted or lost.
        if (testMode || currentapiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isDisableAutoActivityTracking()) {
            this.sessionService.registerPause(activity);
        }
    }

    /**
     * Sets the client tracking ID that is assigned to a particular user. If the tracking ID is configured in the
     * libraryOptions when the library is initialised, this is optional and does not need to be called.
     *
     * @param trackingId Used for assigning a customer id to a device registration.
     * @param portfolioTrackingId Used for assigning a portfolio tracking ID to associate the user across multiple apps.
     */
    public void setTrackingIdWithPortfolioTrackingId(String trackingId, String portfolioTrackingId) {
        this.sessionService.setTrackingIdWithPortfolioTrackingId(trackingId, portfolioTrackingId);
    }

    /**
     * Sets the client tracking ID that is assigned to a particular user. If the tracking ID is configured in the
     * libraryOptions when the library is initialised, this is optional and does not need to be called.
     *
     * @param trackingId Used for assigning a customer id to a device registration.
     */
    public void setTrackingID(String trackingId) {
        this.sessionService.setTrackingId(trackingId);
    }
    /**
     * Starts an app session.
     * @param aPhash - pHash of the session
     */
    public void appSessionStart(String aPhash) {
        this.sessionService.appSessionStart(aPhash);
    }

    /**
     * Ends the current app session.
     */
    public void appSessionEnd() {
        this.sessionService.appSessionEnd();
    }

    public void pushPhashForTracking(String pHash) {
        this.sessionService.pushPhashForTracking(pHash);
    }

    public void trackLastPhashOpen() {
        this.sessionService.trackLastPhashOpen();
    }

    /**
     * Passes a launch intent to the session service.
     * @param launchIntent the intent the app was launched with
     */
    public void registerIntent(Intent launchIntent) {
        this.sessionService.registerIntent(launchIntent);
    }

    public boolean isDisableAutoActivityTracking() {
        return disableAutoActivityTracking;
    }

    public void setDisableAutoActivityTracking(boolean disableAutoActivityTracking) {
        this.disableAutoActivityTracking = disableAutoActivityTracking;
    }

    public boolean isSessionInProgress() {
        return this.sessionService.isSessionInProgress();
    }

    public String getAppKey() {
        return this.sessionService.getAppKey();
    }

    public String getTrackingId() {
        return this.sessionService.getTrackingId();
    }

    public String getPortfolioAppKey() {
        return this.sessionService.getPortfolioAppKey();
    }

    public String getPortfolioTrackingId() {
        return this.sessionService.getPortfolioTrackingId();
    }

    public String getDeviceId() {
        return this.sessionService.getDeviceId();
    }

    public String getDeviceToken() {
        return this.sessionService.getDeviceToken();
    }

    public void getTagValue(String tagName, OLAndroidAsyncResponseHandler getTagValueCallback) {
        this.tagService.getTagValue(tagName, getTagValueCallback);
    }

    public void deleteAllTags() {
        this.tagService.deleteTagAll();
    }

    /**
     * Sets a tag value with Type
     * @param tagName A tag name
     * @param tagValue A value for the tag name
     * @param tagType The type of the tag value. This should determine the type of the
     *                value.
     */
    public void setTagValue(final String tagName, final String tagValue, final TagType tagType) {
        this.tagService.setTagValue(tagName, tagValue, tagType);
    }

    /**
     * Sets the value of multiple tags in a single request.
     * @param tags - List of tag objects
     */
    public void batchSetTag(List<JSONObject> tags){
        this.tagService.batchSetTag(tags);
    }

    // EVENT SECTION

    /**
     * Registers an app event.
     *
     * @param eventType - Type of the event
     * @param eventLabel - Label of the event
     */
    public void registerAppEvent(String eventType, String eventLabel) {
        this.eventService.registerAppEvent(eventType, eventLabel);
    }

    public void registerAppEvent(String eventType, String eventLabel, String eventPhash) {
        this.eventService.registerAppEvent(eventType, eventLabel, eventPhash);
    }

    public void registerAppEventForDevice(String clientsOwnDeviceUUID, String eventType, String eventLabel) {
        this.eventService.registerAppEventForDevice(clientsOwnDeviceUUID, eventType, eventLabel);
    }

    public void registerAppEventForDevice(String clientsOwnDeviceUUID, String eventType, String eventLabel, String eventPhash) {
        this.eventService.registerAppEventForDevice(clientsOwnDeviceUUID, eventType, eventLabel, eventPhash);
    }

    // DEVICE INFO

    private void logDeviceInfo() {
        Logger.d("OlAndroidLibrary: ----------- Device Info -------------");
        Logger.d("OlAndroidLibrary: Device Board:" + android.os.Build.BOARD);
        Logger.d("OlAndroidLibrary: Device Bootloader:" + android.os.Build.BOOTLOADER);
        Logger.d("OlAndroidLibrary: Device Brand:" + android.os.Build.BRAND);
        Logger.d("OlAndroidLibrary: Device CPU ABI:" + android.os.Build.CPU_ABI);
        Logger.d("OlAndroidLibrary: Device Name:" + android.os.Build.DEVICE);
        Logger.d("OlAndroidLibrary: Device Display:" + android.os.Build.DISPLAY);
        Logger.d("OlAndroidLibrary: Device Fingerprint:" + android.os.Build.FINGERPRINT);
        Logger.d("OlAndroidLibrary: Device Hardware:" + android.os.Build.HARDWARE);
        Logger.d("OlAndroidLibrary: Device HOST:" + android.os.Build.HOST);
        Logger.d("OlAndroidLibrary: Device Build ID:" + android.os.Build.ID);
        Logger.d("OlAndroidLibrary: Device Manufacturer:" + android.os.Build.MANUFACTURER);
        Logger.d("OlAndroidLibrary: Device Model:" + android.os.Build.MODEL);
        Logger.d("OlAndroidLibrary: Device Product:" + android.os.Build.PRODUCT);
        Logger.d("OlAndroidLibrary: Device Tags:" + android.os.Build.TAGS);
        Logger.d("OlAndroidLibrary: Device Type:" + android.os.Build.TYPE);
        Logger.d("OlAndroidLibrary: Device User:" + android.os.Build.USER);
        Logger.d("OlAndroidLibrary: Device Code Name:" + android.os.Build.VERSION.CODENAME);
        Logger.d("OlAndroidLibrary: Device Release:" + android.os.Build.VERSION.RELEASE);
        Logger.d("OlAndroidLibrary: ----------- Device Info -------------");
    }

    /**
     * These package-private accessors expose the services to other classes in this package, such
     * as the lifecycle callbacks.
     */
    InterstitialService getInterstitialService() {
        return interstitialService;
    }

    /**
     * Returns null when location updates were not enabled at construction.
     */
    GeoLocationService getGeoLocationService() {
        return geoLocationService;
    }

    SessionService getSessionService() {
        return sessionService;
    }

    RemoteNotificationService getRemoteNotificationService() {
        return remoteNotificationService;
    }

    TagService getTagService() {
        return tagService;
    }

    LocalNotificationService getLocalNotificationService() {
        return localNotificationService;
    }

    EventService getEventService() {
        return eventService;
    }
}
