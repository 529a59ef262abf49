package com.pribelix.android.sdk.internal.location.geo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evvazo.android.betdaqplus.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.location.geo.GeofenceTransitionReceiver;
import com.pribelix.android.sdk.location.geo.PollAlarmReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer.Request;
import standin.StandInSetup;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeoLocationTest extends StandInSetup {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void initWithLocationUpdates() {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are in place before init turns location updates on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Options options = new Options();
        options.appKey = app.getString(R.string.olApplicationKey);
        options.locationUpdatesEnabled = true;
        OlAndroidLibrary.init(app, options);
        server.pointAppAtThis();
        // Runs whatever init posted to the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void geoLocationUpdatePostsFeedPayload() throws Exception {
        OlAndroidLibrary.getInstance(app).geoLocationUpdate(fix(GPS_PROVIDER, 51.5033, -0.1196, 12));
        JSONObject body = feed().get(0).json();
        JSONObject payload = body.getJSONObject("payload");
        assertEquals(51.5033, payload.getDouble("lat"), 0);
        assertEquals(-0.1196, payload.getDouble("long"), 0);
        assertEquals(12, payload.getDouble("acc"), 0);
        assertEquals(Settings.getInstance(app).getTrackingId(), payload.getString("tracking_id"));
        // A feed post's group_id is the app key.
        assertEquals(Settings.getInstance(app).getAppKey(), body.getString("group_id"));
        assertEquals("geo", body.getString("type"));
    }

    @Test
    public void registerLocationUpdatesMonitorsTheRegionsNearTheFirstFix() throws Exception {
        Request session = registerAt(51.5080, -0.1281);
        // The first fix goes to feed-queue. Its geo_session_token is the last path segment of the
        // geodata request.
        JSONObject queued = server.requests("feed-queue").get(0).json();
        assertEquals(51.5080, queued.getJSONObject("payload").getDouble("lat"), 0);
        assertTrue(session.path.endsWith("/" + queued.getString("geo_session_token")));
        assertEquals(-0.1281, feed().get(0).payload().getDouble("long"), 0);

        // Only the regions of geo.json within 50 km are monitored and saved, with the server's config.
        Set<String> monitored = new HashSet<>();
        // These are the geofences registered under the transition receiver's pending intent.
        for (Geofence geofence : LocationServices.GeofencingApi.getGeofences(
                GeoLocationService.createPendingIntent(app, GeofenceTransitionReceiver.class))) {
            monitored.add(geofence.getRequestId());
        }
        assertEquals(new HashSet<>(Arrays.asList("wembley", "twickenham", "epsom", "ascot")), monitored);
        LocationSettings saved = new LocationSettings(app);
        assertEquals(monitored, saved.getSavedGeofences().keySet());
        // maxGpsRequestsPerDay and the network interval come from the server's config. 900000 ms
        // is 15 minutes.
        assertEquals(4, saved.maxGpsRequestsPerDay);
        assertEquals(900000, locations.getLocationRequests(NETWORK_PROVIDER).get(0).getIntervalMillis());

        // Switching updates off clears the saved flag, the network requests and any poll alarm.
        OlAndroidLibrary.getInstance(app).registerLocationUpdates(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new LocationSettings(app).isLocationUpdatesRegistered());
        assertTrue(locations.getLocationRequests(NETWORK_PROVIDER).isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertFalse(PollAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()));
        }
    }

    @Test
    public void enteringRegionStartsStandardRequestAndPollsStopAtDailyMaximum() throws Exception {
        registerAt(51.5080, -0.1281);
        // The first accurate fix ended the startup poll, so a GPS fix now reaches nothing.
        locations.simulateLocation(fix(GPS_PROVIDER, 51.5000, -0.1200, 10));
        assertEquals(1, feed().size());
        // A significant change into Wembley is posted and starts a standard request.
        locations.simulateLocation(fix(NETWORK_PROVIDER, 51.5565, -0.2790, 20));
        assertEquals(2, feed().size());
        // After entering, the standard request accepts a GPS fix, which becomes the third feed
        // post.
        locations.simulateLocation(fix(GPS_PROVIDER, 51.5570, -0.2785, 8));
        List<Request> feed = feed();
        assertEquals(51.5570, feed.get(2).payload().getDouble("lat"), 0);

        // Polls so far: startup and entering; the alarm adds polls up to the daily maximum of 4.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(PollAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        for (int i = 0; i < 3; i++) {
            // Two polls have run so far: startup and entering. These three alarm sends try for 5
            // in total, but the cap keeps the count at 4, so one send is refused.
            alarm.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, new LocationSettings(app).getPollsToday());
    }

    @Test
    public void staleRepeatedOrInaccurateFixIsNotPosted() throws Exception {
        Location entered = fix(GPS_PROVIDER, 51.4560, -0.3415, 10);
        // The same fix sent twice is posted only once.
        transition(entered);
        transition(entered);
        Location stale = fix(GPS_PROVIDER, 51.4565, -0.3415, 10);
        // A fix 6 s older than now is not posted.
        stale.setTime(stale.getTime() - 6000);
        transition(stale);
        // An accuracy of 500 m is too coarse to post.
        transition(fix(GPS_PROVIDER, 51.4570, -0.3415, 500));
        List<Request> feed = feed();
        assertEquals(1, feed.size());
        assertEquals(51.4560, feed.get(0).payload().getDouble("lat"), 0);
    }

    /** The first accurate fix, then the geo session after the server's wait. */
    private Request registerAt(double latitude, double longitude) {
        locations.simulateLocation(fix(GPS_PROVIDER, latitude, longitude, 10));
        server.await("feed-queue");
        // Moves the looper clock forward 10 s so the delayed geo session request can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Request session = server.await("geodata");
        server.settle();
        return session;
    }

    private void transition(Location location) {
        new GeofenceTransitionReceiver().onReceive(app, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location));
    }

    /** The feed posts (not the feed queue) once the requests have settled. */
    private List<Request> feed() {
        server.settle();
        List<Request> feed = new ArrayList<>();
        for (Request request : server.requests("/api/1.0/feed")) {
            // The feed-queue paths also match the prefix, so only paths ending in /feed are kept.
            if (request.path.endsWith("/feed")) {
                feed.add(request);
            }
        }
        return feed;
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both clocks are set to now so the fix counts as fresh. The stale case moves getTime back
        // from this value.
        location.setTime(Calendar.getInstance().getTimeInMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
