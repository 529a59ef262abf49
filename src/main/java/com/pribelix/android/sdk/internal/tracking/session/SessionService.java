/*
 * Turns activity lifecycle calls into session start and end reports posted to the server.
 * registerResume and registerPause keep a count of resumed activities. When a pause takes the
 * count to zero, a SessionEndTimerTask is scheduled ten seconds out, and a resume before then
 * cancels it so the session carries on. The flags sessionInProgress, timerInProgress and
 * openedFromPush, together with lastpHash and the timestamps, decide on each resume whether to
 * continue, restart or close the session, and the pHash in Settings goes out with each report. The
 * tracking-ID setters post the change, re-register the device token and broadcast the new ID.
 */
package com.pribelix.android.sdk.internal.tracking.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionService {
    /**
     * Intent actions sent with Context.sendBroadcast; the tracking-ID one carries the new ID under
     * the extra key TRACKINGID.
     */
    public static final String SESSION_STARTED_BROADCAST_NAME = "com.pribelix.android.sdk.SESSION_STARTED";
    public static final String TRACKING_ID_CHANGED_BROADCAST_NAME = "com.pribelix.android.sdk.TRACKING_ID_CHANGED";

    private Settings settings;
    private HttpClient httpClient;
    private PayloadBuilder payloadBuilder;
    private InterstitialService interstitialService;

    /**
     * Replaced with a new Timer after each cancel, because a cancelled java.util.Timer accepts no
     * further tasks.
     */
    private Timer timer;

    private Date startSessionDate;
    private Date endSessionDate;

    /**
     * The pHash to put back into Settings when a resume continues the current session instead of
     * starting one; empty means none.
     */
    private String lastpHash = "";
    /**
     * Wall-clock milliseconds of the last pause, session start or continuation, compared against a
     * 20-second window on resume.
     */
    private Long lastActivityTimestamp;
    /**
     * Set when the end timer is scheduled; a resume more than 10 seconds later treats the old
     * session as already ended.
     */
    private Long timerInProgressTimestamp;

    private boolean timerInProgress = false;
    private boolean openedFromPush = false;
    /**
     * Resumes minus pauses; the end timer starts only when a pause brings it to zero or below.
     */
    private int counter = 0;
    private boolean sessionInProgress = false;

    public SessionService(Settings settings, HttpClient httpClient, InterstitialService interstitialService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.interstitialService = interstitialService;
        this.payloadBuilder = new PayloadBuilder(settings);
        this.timer = new Timer();
    }

    /*
        Called in onResume() for each Activity.
     */
    public void registerResume(Activity currentActivity) {

        // Keep a reference to the current activity so interstitials can be shown on top of it.
        settings.setCurrentActivity(currentActivity);

        final JSONObject device = payloadBuilder.constructDeviceJsonObject();

        handleOnResume(device);
    }

    /*
        Called in onPause() for each Activity.
     */
    public void registerPause(Activity currentActivity) {

        final JSONObject device = payloadBuilder.constructDeviceJsonObject();

        handleOnPause(device);
    }


    /**
     * Applies the tracking ID first, then the portfolio ID; each setter may post its own change
     * and broadcast, so changing both can send two reports.
     */
    public void setTrackingIdWithPortfolioTrackingId(String trackingId, String portfolioTrackingId) {
        setTrackingId(trackingId);
        setPortfolioTrackingId(portfolioTrackingId);
    }

    /**
     * Manual start: stores the pHash (an empty one is only logged) and at once posts a session
     * start with zero length and average.
     */
    public void appSessionStart(String sessionpHash) {

        pushPhashForTracking(sessionpHash);

        trackLastPhashOpen();
    }

    /**
     * Manual end: measures from startSessionDate, so a session must have been started first; it
     * posts the end and updates the running average.
     */
    public void appSessionEnd() {
        final JSONObject device = payloadBuilder.constructDeviceJsonObject();

        endSessionDate = new Date();

        int sessionLength = getSessionLength();
        int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);

        sessionEnd(device, settings.getPhash(), sessionLength, averageSessionLength);

    }

    public void pushPhashForTracking(String pHash) {

        if (pHash.length() > 0) {
            lastpHash = settings.getPhash();
            settings.setPhash(pHash);
        } else {
            Logger.e("OlAndroidLibrary: pHash empty or nil Error: pHash must not be nil or empty ");
        }

    }

    public void trackLastPhashOpen() {
        final JSONObject device = payloadBuilder.constructDeviceJsonObject();

        // A start report always carries zero length and average, since the real values are only
        // known at the end.
        final int sessionLength = 0;
        final int averageSessionLength = 0;

        startSession(device, sessionLength, averageSessionLength);
    }

    /**
     * Marks the push message as opened and reads the pHash from the intent extras.
     */
    public Intent registerIntent(Intent intent) {

        // Flagging the push as opened also stops handleOnResume from showing the app-open
        // interstitial.
        settings.setPushMessageOpened(true);

        // Remembers the current pHash before the push's pHash replaces it, so the old session can
        // still be closed under it.
        if (settings.getPhash().length() > 0) {
            lastpHash = settings.getPhash();
        }

        try{
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.get("p") != null) {


                    // A non-String value here throws ClassCastException, which the catch below
                    // logs, leaving the pHash and openedFromPush untouched.
                    String lpHash = (String) extras.get("p");


                    // Values shorter than 6 characters are replaced by an empty pHash, but the
                    // push still counts as opened.
                    if (lpHash.length() < 6) {
                        Logger.e("OlAndroidLibrary: ###ERROR### - InValid PHash Length - Discarding it - PHash="+lpHash);
                        lpHash = "";
                    } else {
                        Logger.v("OlAndroidLibrary: Phash Found in Push - Phash="+lpHash);
                    }

                    settings.setPhash(lpHash);
                    openedFromPush = true;

                } else {
                    Logger.d("OlAndroidLibrary: NO PHASH FOUND IN THE PUSH");
                }
            }

        }catch(Exception e){

            Logger.e("OlAndroidLibrary: Exception Caught - ", e);

        }

        return intent;
    }

    public String getAppKey() {
        return settings.getAppKey();
    }

    public String getTrackingId() {
        return settings.getTrackingId();
    }

    public String getPortfolioAppKey() {
        return settings.getPortfolioAppKey();
    }

    public String getPortfolioTrackingId() {
        return settings.getPortfolioTrackingId();
    }

    public String getDeviceId() {
        return settings.getDeviceUuid();
    }

    public String getDeviceToken() {
        return settings.getDeviceToken();
    }

    public boolean isSessionInProgress() {
        return sessionInProgress;
    }

    /**
     * Resets the start date before posting, so session lengths are measured from this call; the
     * broadcast goes out before the network post.
     */
    private void startSession(JSONObject device, int sessionLength, int averageSessionLength) {
        startSessionDate = new Date();
        broadcastSessionStart();
        sessionStart(device, settings.getPhash(), sessionLength, averageSessionLength);
    }

    private void handleOnPause(JSONObject device) {

        // Example: with two activities counted as resumed, the first pause leaves the counter at 1
        // and no timer starts.
        counter--;

        Logger.d("OlAndroidLibrary: SESSION STOP");
        lastActivityTimestamp = new Date().getTime();

        if (counter <= 0 && !timerInProgress) {
            startEndSessionTimer(device);
        }
    }

    private void startEndSessionTimer(JSONObject device) {
        Logger.d("OlAndroidLibrary: STARTING TIMER - Session will close if inactive for 10 secs.");

        // The end date is fixed now, not when the task runs, so the 10-second grace period is not
        // counted in the length.
        endSessionDate = new Date();
        SessionEndTimerTask sessionEndTimerTask = new SessionEndTimerTask(settings, device, settings.getPhash(), startSessionDate, endSessionDate, this);
        // Fires once after 10,000 ms on the timer's thread unless resetTimer or another cancel
        // discards it first.
        timer.schedule(sessionEndTimerTask, 10000L);


        timerInProgress = true;
        // Cleared at once so the next resume takes the timer-pending path through
        // startSecondNewSession.
        sessionInProgress = false;
        timerInProgressTimestamp = new Date().getTime();
        openedFromPush = false;

        lastpHash = settings.getPhash();
    }

    /**
     * A session in progress with no pending timer continues if the last activity was at most 20
     * seconds ago; otherwise it is closed and a new one started. With nothing in progress or
     * pending, a new session starts; otherwise startSecondNewSession decides. Returns true only
     * for a continuation.
     */
    private boolean handleOnResume(JSONObject device) {

            boolean stillActive = true;

            // check if appOpen interstitial is scheduled and if user doesn't opened push message
            // and eventually show interstitial
            if (!settings.isAppOpenInterstitialShown() && !settings.isPushMessageOpened()) {
                interstitialService.appOpenInterstitialPlacement(settings.getCurrentActivity());
                settings.setAppOpenInterstitialShown(true);
            }

            if (sessionInProgress && lastActivityTimestamp != null && !timerInProgress) {
                Long curTimestamp = new Date().getTime();

                // Example, with no timer pending: a pause at 0 ms and a resume at 15,000 ms
                // continue; a resume at 25,000 ms first reports the old session ended.
                if (curTimestamp - lastActivityTimestamp <= 20000) {
                    Logger.v("OlAndroidLibrary: Last Session still active. Not starting new session.");
                    lastActivityTimestamp = new Date().getTime();
                    settings.setPhash(lastpHash);
                    return stillActive;
                } else {
                    endPreviousSession(device);
                }

            }


            if (!sessionInProgress && !timerInProgress) {
                startFirstNewSession(device);

            } else {
                startSecondNewSession(device);
                // A flag still set here means the end task is pending, and it is discarded so the
                // session goes on; in the push case the flag is already cleared.
                if (timerInProgress) resetTimer();
            }

            return false;
    }

    /**
     * Posts the end right away with lengths measured to now, then clears the counter, the flags
     * and any pending end task.
     */
    private void endPreviousSession(JSONObject device) {
        Logger.d("OlAndroidLibrary: Closing previous session (if any).");
        endSessionDate = new Date();
        int sessionLength = getSessionLength();
        int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
        sessionEnd(device, settings.getPhash(), sessionLength, averageSessionLength);
        counter = 0;
        sessionInProgress = false;
        timerInProgress = false;
        timer.cancel();
        timer = new Timer();
    }

    private void startSecondNewSession(JSONObject device) {
        counter++;
        sessionInProgress = true;

        // Without a recorded timer start, this call only bumps the counter and marks the session
        // in progress.
        if (timerInProgressTimestamp != null) {
            Long curTimestamp = new Date().getTime();

            // The end task was due 10,000 ms after scheduling, so past that a fresh session is
            // started; within it the old session may still be resumed.
            if (curTimestamp - timerInProgressTimestamp > 10000) {

                int sessionLength = 0;
                int averageSessionLength = 0;

                if (!openedFromPush) {
                    Logger.v("OlAndroidLibrary: STARTING SESSION (2)");
                    lastActivityTimestamp = new Date().getTime();
                    // Without a push, the new session starts with an empty pHash.
                    lastpHash = "";
                    settings.setPhash(lastpHash);
                    startSession(device, sessionLength, averageSessionLength);

                } else {
                    Logger.v("OlAndroidLibrary: STARTING SESSION (2) WITH NOTIFICATION");
                    lastActivityTimestamp = new Date().getTime();
                    startSession(device, sessionLength, averageSessionLength);
                    // Push case: the push's pHash goes out with the start and is saved for later
                    // continuation.
                    lastpHash = settings.getPhash();
                }

            } else {

                if (!openedFromPush) {

                    Logger.v("OlAndroidLibrary: NO NEED TO START NEW SESSION");
                    // Example: a resume 4 seconds after the pause keeps the session and puts its
                    // pHash back; handleOnResume then cancels the pending end task.
                    settings.setPhash(lastpHash);

                } else {
                    Logger.d("OlAndroidLibrary: Closing previous session (if any).");
                    endSessionDate = new Date();
                    int sessionLength = getSessionLength();
                    int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
                    String pushPhash = settings.getPhash();
                    // The old session closes under the pHash saved before the push, then the
                    // push's pHash is restored for the new session.
                    sessionEnd(device, lastpHash, sessionLength, averageSessionLength);
                    settings.setPhash(pushPhash);
                    settings.setPushMessageOpened(true);
                    counter = 0;
                    timerInProgress = false;
                    timer.cancel();
                    timer = new Timer();

                    Logger.d("OlAndroidLibrary: STARTING NEW SESSION (2) WITH NOTIFICATION");

                    lastActivityTimestamp = new Date().getTime();
                    sessionLength = 0;
                    averageSessionLength = 0;

                    startSession(device, sessionLength, averageSessionLength);
                    lastpHash = settings.getPhash();
                }
            }
        }
    }

    /**
     * Starts a session when none is running or pending; any pushed pHash in Settings goes out with
     * the start and is then cleared.
     */
    private void startFirstNewSession(JSONObject device) {

        counter++;
        Logger.d("OlAndroidLibrary: STARTING NEW SESSION");

        lastActivityTimestamp = new Date().getTime();
        int sessionLength = 0;
        int averageSessionLength = 0;

        startSession(device, sessionLength, averageSessionLength);
        sessionInProgress = true;
        timerInProgress = false;
        timer.cancel();
        timer = new Timer();

        lastpHash = "";
        settings.setPhash(lastpHash);
    }

    private void resetTimer() {
        Logger.d("OlAndroidLibrary: TIMER CANCELLED");
        timerInProgress = false;
        timer.cancel();
        timer = new Timer();
    }

    /**
     * Whole seconds, truncated: 12,900 ms gives 12. Both start and end dates must be set.
     */
    private int getSessionLength() {
        long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
        int seconds = (int) TimeUnit.SECONDS.convert(diffInMillies,TimeUnit.MILLISECONDS);
        return seconds;
    }

    /**
     * Errors from the POST are caught and logged, so a failed start report does not interrupt the
     * lifecycle callback.
     */
    private void sessionStart(JSONObject device, String phash, int sessionLength, int averageSessionLength){
        JSONObject payload = payloadBuilder.constructPayloadObject(device, phash, sessionLength, averageSessionLength);

        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.sessionStartUrl, payload);
        }catch (Exception e){
            Logger.e("OlAndroidLibrary: sessionStart exception caught", e);
        }
    }

    /**
     * Also called by SessionEndTimerTask on the timer thread; errors from the POST are caught and
     * logged.
     */
    public void sessionEnd(JSONObject device, String phash, int sessionLength, int averageSessionLength){
        JSONObject payload = payloadBuilder.constructPayloadObject(device, phash, sessionLength, averageSessionLength);

        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.sessionEndUrl, payload);

            // Replacing values in settings with values from last call.
            // That is done after the post, so if it fails the previous values will be sent again.
            settings.updateSettingsForSessionEnd();
        }catch (Exception e){
            Logger.e("OlAndroidLibrary: sessionEnd exception caught", e);
        }
    }

    /**
     * Set Tracking ID
     * Setter for tracking ID; if a previous tracking ID existed, calls trackingIdWasChanged
     * which sends a tracking Id change request to the Pribelix Server
     */
    public void setTrackingId(String trackingId) {

        // Null, empty or unchanged IDs are ignored. The first ID is only stored; a change from a
        // non-empty ID also records the previous one and reports the change.
        if (isTrackingIdChanged(trackingId)) {

            String previousTrackingId = settings.getTrackingId();
            settings.setTrackingId(trackingId);

            if (previousTrackingId.length() > 0) {
                settings.setPreviousTrackingId(previousTrackingId);

                trackingIdWasChanged();
            }
        }
    }

    private boolean isTrackingIdChanged(String newTrackingId) {

        boolean isTrackingIdChanged = false;

        if (newTrackingId != null && newTrackingId.length() > 0) {

            String currentTrackingId = settings.getTrackingId();

            if (!newTrackingId.equals(currentTrackingId)) {
                isTrackingIdChanged = true;
            }
        }

        return isTrackingIdChanged;
    }

    /**
     * If tracking ID is changed
     * posts the change to the server,
     * re-registers the device token
     * and broadcasts the new tracking ID
     */
    private void trackingIdWasChanged() {
        postTrackingIdChange();
        registerDeviceForTrackingIdChange();

        broadCastTrackingIdChanged();
    }

    private void broadCastTrackingIdChanged(){
        final Intent broadcastIntent = new Intent(TRACKING_ID_CHANGED_BROADCAST_NAME);
        broadcastIntent.putExtra("TRACKINGID", getTrackingId());
        settings.getContext().sendBroadcast(broadcastIntent);
    }

    private void broadcastSessionStart(){
        final Intent broadcastIntent = new Intent(SESSION_STARTED_BROADCAST_NAME);
        settings.getContext().sendBroadcast(broadcastIntent);
    }

    private void postTrackingIdChange() {
        final JSONObject device = payloadBuilder.constructDeviceJsonObject();

        // Not a session event, so both lengths are sent as zero along with the current pHash.
        int sessionLength = 0;
        int averageSessionLength = 0;
        JSONObject payload = payloadBuilder.constructPayloadObject(device, settings.getPhash(), sessionLength, averageSessionLength);

        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.trackingIdUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception Caught", e);
        }
    }

    private void registerDeviceForTrackingIdChange() {
        String deviceToken = settings.getDeviceToken();
        if (deviceToken != null && !deviceToken.isEmpty()) {
            OlAndroidLibrary.getInstance(settings.getContext()).registerDeviceWithToken(deviceToken);
        }
    }


    /**
     * Unlike setTrackingId, any differing value is stored, including an empty one or null. The
     * change is reported only when the previous portfolio ID was non-empty, and it triggers the
     * same post, re-register and broadcast as a tracking-ID change.
     */
    public void setPortfolioTrackingId(String portfolioTrackingId){

        String prevPortfolioTrackingId = settings.getPortfolioTrackingId();

        if(!prevPortfolioTrackingId.equals(portfolioTrackingId)){

            settings.setPortfolioTrackingId(portfolioTrackingId);

            if(prevPortfolioTrackingId.length() > 0){
                settings.setPrevPortfolioTrackingId(prevPortfolioTrackingId);

                trackingIdWasChanged();

            }
        }
    }
}
