package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evvazo.android.betdaqplus.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.DeviceUuidService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;
import standin.StandInSetup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library's jobs through OlAndroidLibrary as EvvazoApp's start (or a later init) builds it. */
public class OlAndroidLibraryTest extends StandInSetup {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String key() {
        return app().getString(R.string.olApplicationKey);
    }

    private static OlAndroidLibrary lib() {
        return OlAndroidLibrary.getInstance(app());
    }

    private static Options options(String key) {
        Options options = new Options();
        options.appKey = key;
        // EvvazoApp's start has already registered the lifecycle callbacks.
        options.disableAutoActivityTracking = true;
        return options;
    }

    /** init configures the production endpoints again, so the app is pointed back at the stand-in. */
    private void init(Options options) {
        OlAndroidLibrary.init(app(), options);
        server.pointAppAtThis();
    }

    /**
     * This test's session requests, told by its tracking id: a session end timer left by an
     * earlier test may still post to the current stand-in.
     */
    private List<StandInServer.Request> sessions() {
        List<StandInServer.Request> mine = new ArrayList<>();
        for (StandInServer.Request request : server.requests("0.8/session")) {
            if (lib().getTrackingId().equals(request.payload().optString("tracking_id"))) {
                mine.add(request);
            }
        }
        return mine;
    }

    /**
     * Keeps the last success body or failure message, so a test can tell which path the library
     * took.
     */
    private static class Answer implements OLAndroidAsyncResponseHandler {
        JSONObject json;
        String failure;

        public void onSuccess(JSONObject response) {
            json = response;
        }

        public void onFailure(String message) {
            failure = message;
        }
    }

    @Test
    public void startStoresNormalisedKeyAndTracksActivities() {
        // This test calls no init. The library is already running from the app's start, so
        // resuming an activity opens a session.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(lib().isSessionInProgress());

        // The key has spaces around it and inside it, and its first 10 characters are upper-cased.
        // The stored key still equals the resource key, so init undoes both changes.
        init(options(" " + key().substring(0, 10).toUpperCase() + " " + key().substring(10) + " "));
        assertEquals(key(), lib().getAppKey());
        // One extra character makes the key invalid.
        assertThrows(InvalidOptionsException.class, () -> init(options(key() + "0")));

        // The library's state lives in these preferences. Once they are cleared, getInstance
        // refuses to build an instance.
        app().getSharedPreferences("OL_PREFERENCES_KEY", 0).edit().clear().commit();
        assertThrows(LibraryInitialisationException.class, () -> lib());
    }

    @Test
    public void sessionStartsOnResumeAndEndsTenSecondsAfterTheLastPause() throws Exception {
        Settings settings = Settings.getInstance(app());
        // This sets up one earlier session of 9 s, so the end request's average covers two
        // sessions.
        settings.incrementSessionCount();
        settings.incrementTotalSessionLength(9);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The resume inside 10 s cancels the first pause's end.
        activity.pause().resume().pause();

        server.await("0.8/session");
        JSONObject start = sessions().get(0).payload();
        assertEquals(key(), start.getString("app_key"));
        assertEquals(lib().getDeviceId(), start.getString("device_id"));
        assertEquals(lib().getTrackingId(), start.getString("tracking_id"));

        // The end is sent 10 s after the last pause. The test waits 9 s, then polls for up to 5 s
        // more before counting.
        Thread.sleep(9000);
        for (long until = System.currentTimeMillis() + 5000; sessions().size() < 2 && System.currentTimeMillis() < until; ) {
            Thread.sleep(100);
        }
        // Settles the server so a late request cannot slip in after the count.
        server.settle();
        // One start and one end: no second start, and the first pause's end was cancelled.
        assertEquals(2, sessions().size());
        assertTrue(sessions().get(1).path.endsWith("/session/end"));
        JSONObject end = sessions().get(1).payload();
        int length = end.getInt("session_length");
        assertTrue(length < 10);
        // (9 s + this session) over 2 sessions, rounded up.
        assertEquals((9 + length + 1) / 2, end.getInt("average_session_length"));
    }

    @Test
    public void pushPhashStartsTheNextSessionAndSkipsTheAppOpenInterstitial() throws Exception {
        Options options = options(key());
        options.appOpenInterstitialIntent = new Intent("show.interstitial");
        init(options);
        // This pHash comes before any session, yet the first session is posted with an empty
        // phash.
        lib().registerIntent(new Intent().putExtra("p", "abc"));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // A push opened within 10 s of the pause ends that session early and starts one with its pHash.
        activity.pause();
        lib().registerIntent(new Intent().putExtra("p", "push01"));
        activity.resume();
        // The push-opened session shows no app-open interstitial on a later resume either.
        activity.pause().resume();
        lib().appSessionStart("manual1");
        lib().appSessionEnd();
        server.await("session/end");

        List<String> seen = new ArrayList<>();
        for (StandInServer.Request request : sessions()) {
            // Drops the first 9 characters of the path, so entries read as "session" or
            // "session/end" plus the phash.
            seen.add(request.path.substring(9) + ":" + request.payload().getString("phash"));
        }
        // The expected order is: the first session and its early end, the push session, then the
        // manual session and its end. No end is posted for the push session before manual1 starts.
        assertEquals(Arrays.asList("session:", "session/end:", "session:push01", "session:manual1", "session/end:manual1"), seen);
        // No interstitial request is made at all, even though appOpenInterstitialIntent is set.
        assertTrue(server.requests("interstitial").isEmpty());
    }

    @Test
    public void replacingTrackingIdPostsTheChangeAndRegistersAgain() throws Exception {
        Options options = options(key());
        options.trackingId = "";
        init(options);
        String token = server.await("ws/v1/device").payload().getString("devicetoken");

        // Setting the first tracking id posts no change. Only a replacement posts tracking_id
        // together with the previous id.
        lib().setTrackingID("punter-1");
        server.settle();
        assertTrue(server.requests("tracking_id").isEmpty());

        lib().setTrackingID("punter-2");
        JSONObject change = server.await("tracking_id").payload();
        assertEquals("punter-2", change.getString("tracking_id"));
        assertEquals("punter-1", change.getString("prev_tracking_id"));
        // A replacement also registers the device again, under the same token and with the new
        // tracking id.
        JSONObject again = server.await("ws/v1/device").payload();
        assertEquals(token, again.getString("devicetoken"));
        assertEquals("punter-2", again.getString("trackingid"));
        Intent changed = null;
        // Keeps the last broadcast with the change action, so an earlier one cannot satisfy the
        // check.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            changed = SessionService.TRACKING_ID_CHANGED_BROADCAST_NAME.equals(intent.getAction()) ? intent : changed;
        }
        assertEquals("punter-2", changed.getStringExtra("TRACKINGID"));
    }

    @Test
    public void startRegistersForPushThenOverrideTokenAndUnregister() throws Exception {
        // This test calls no init, so the first device request comes from registration at the
        // app's start.
        JSONObject first = server.await("ws/v1/device").payload();
        // Asking GCM for a token the same way should give the one the library sent.
        String token = GoogleCloudMessaging.getInstance(app()).register(app().getString(R.string.gcmSender));
        assertEquals(token, first.getString("devicetoken"));
        assertEquals("register", first.getString("type"));
        assertFalse(first.has("old_devicetoken"));
        assertEquals(token, lib().getDeviceToken());

        lib().registerDeviceWithToken("override-token", Collections.singletonList(new JSONObject().put("team", "reds")));
        lib().unregisterDevice();
        server.settle();
        List<StandInServer.Request> device = server.requests("ws/v1/device");
        // The last two device requests are the override and the unregister, in call order. Earlier
        // requests come from the start.
        JSONObject override = device.get(device.size() - 2).payload();
        JSONObject unregister = device.get(device.size() - 1).payload();
        assertEquals("override-token", override.getString("devicetoken"));
        // The override names the token from the start as old_devicetoken. The unregister then uses
        // the override token.
        assertEquals(token, override.getString("old_devicetoken"));
        assertEquals("reds", override.getJSONArray("tags").getJSONObject(0).getString("team"));
        assertEquals("unregister", unregister.getString("type"));
        assertEquals("override-token", unregister.getString("devicetoken"));
    }

    @Test
    public void splitTestHandsTheAnswerOrTheFailureToTheHandler() throws Exception {
        Answer answer = new Answer();
        lib().splitTestNotification("Odds boosted tonight", "cg-42", answer);
        JSONObject sent = server.await("message/analytics").json();
        assertEquals("Odds boosted tonight", sent.getString("message"));
        assertEquals(key(), sent.getString("app_key"));
        assertEquals(lib().getTrackingId(), sent.getString("tracking_id"));
        assertEquals("cg-42", answer.json.getString("campaign_group_token"));
        assertTrue(answer.json.has("variant"));

        // Points the A/B endpoint at a path the server does not answer, so the handler gets a
        // failure instead of a body.
        PribelixEndpoints.mdnABTestingUrl = server.url() + "mdn/none";
        lib().splitTestNotification("Odds boosted tonight", "cg-42", answer);
        server.await("mdn/none");
        assertNotNull(answer.failure);
    }

    @Test
    public void tagsSetInTurnOrInBatchAreReadBackUntilDeleted() throws Exception {
        Answer sport = new Answer();
        Answer bets = new Answer();
        Answer gone = new Answer();
        lib().setTagValue("sport", "racing", TagType.STRING);
        // A batch takes the name/value/type JSON form, and here the numeric value is sent as a
        // string.
        lib().batchSetTag(Arrays.asList(new JSONObject().put("name", "bets").put("value", "3").put("type", "numeric")));
        lib().getTagValue("sport", sport);
        lib().getTagValue("bets", bets);
        // Deleting all tags before the last read makes that read fail: no JSON, and a failure
        // message.
        lib().deleteAllTags();
        lib().getTagValue("sport", gone);
        server.settle();

        assertEquals("racing", sport.json.getString("value"));
        assertEquals("string", sport.json.getString("type"));
        assertEquals("3", bets.json.getString("value"));
        assertNull(gone.json);
        assertNotNull(gone.failure);
    }

    @Test
    public void eventsCarryTheDeviceIdOrOneMadeFromTheCallersOwn() throws Exception {
        String deviceId = lib().getDeviceId();
        // A portfolio tracking id is stored apart from the device id.
        lib().setTrackingIdWithPortfolioTrackingId("punter-4411", "group-wide-9031");
        assertEquals(deviceId, lib().getDeviceId());
        assertEquals("group-wide-9031", lib().getPortfolioTrackingId());
        lib().registerAppEvent("bet", "placed");
        lib().registerAppEventForDevice("own-uuid", "bet", "won", "ph1234");
        server.settle();

        List<StandInServer.Request> events = server.requests("register_app_event");
        assertEquals("placed", events.get(0).payload().getString("event_label"));
        assertEquals(deviceId, events.get(0).payload().getString("device_id"));
        JSONObject own = events.get(1).payload();
        // A caller's own uuid is not sent as given. It goes through convertClientsOwnDeviceUuid
        // with the app key.
        assertEquals(DeviceUuidService.convertClientsOwnDeviceUuid("own-uuid", key()), own.getString("device_id"));
        assertEquals("ph1234", own.getString("phash"));
    }

    @Test
    public void interstitialsStartTheirIntentWithTheContent() throws Exception {
        Options options = options(key());
        options.appOpenInterstitialIntent = new Intent("show.interstitial");
        init(options);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming an activity after an init with appOpenInterstitialIntent fetches the app-open
        // interstitial. That intent is then started, carrying the content.
        server.await("interstitial/app-open");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("show.interstitial", shown.getAction());
        String content = new JSONObject(StandInServer.data("interstitials.json")).getJSONObject("app-open").getString("content");
        assertEquals(content, shown.getStringExtra(InterstitialService.INTERSTITIAL_CONTENT_EXTRA));

        // Placement "nowhere" gets no content, so its intent is never started. Only bet-slip's
        // intent starts, and nothing follows it.
        lib().displayInterstitial(new Placement("nowhere"), new Intent("none"), activity);
        lib().displayInterstitial(new Placement("bet-slip"), new Intent("slip"), activity);
        server.await("interstitial/bet-slip");
        assertEquals("slip", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
