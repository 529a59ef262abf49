package com.evvazo.android.betdaqplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.StandInServer;
import standin.StandInSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends StandInSetup {
    /**
     * This is the URL expected on start and the base of the page URLs the tests build.
     */
    private static final String SITE = "https://mobile03.exchange.example/";

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        server.settle();
        return activity;
    }

    private static EvvazoWebView webView(MainActivity activity) {
        return (EvvazoWebView) activity.findViewById(R.id.webView);
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private ListView search(MainActivity activity, String text) {
        ((CaptionEditText) activity.findViewById(R.id.searchText)).setText(text);
        activity.findViewById(R.id.searchButton).performClick();
        // The list is read only after the search prices request has been served.
        server.await("GetSearchPrices");
        return (ListView) activity.findViewById(R.id.searchResults);
    }

    // Row 0 of the list, as the adapter draws it: its price buttons, item by item.
    private static Button price(ListView list, int item, int id) {
        // getView draws a fresh row each call. item 1 is the second hit item of row 0.
        View row = list.getAdapter().getView(0, null, list);
        return (Button) ((ViewGroup) row.findViewById(R.id.hit_items)).getChildAt(item).findViewById(id);
    }

    @Test
    public void startLoadsTheSiteSendsTheLocationAndRoutesLinks() throws Exception {
        MainActivity activity = start(new Intent());
        assertEquals(SITE, lastUrl(activity));
        JSONObject location = server.await("MobileService/SetLocation").json();
        assertEquals(PhoneInfo.getImeiNumber(activity), location.getString("imei"));
        // These are the version code and OS code the app reports with its location.
        assertEquals(1, location.getInt("versionCode"));
        assertEquals("A", location.getString("osCode"));

        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // false means the web view loads the page itself. true means the app handled the link,
        // here by starting ThirdPartyActivity.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://mobile03.exchange-uk.example/#home"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://news.example/story"));
        Intent third = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThirdPartyActivity.class.getName(), third.getComponent().getClassName());
        assertEquals("https://news.example/story", third.getStringExtra("THIRD_PARTY_URL"));
        // The referer is the page shown when the link was followed.
        assertEquals(SITE, third.getStringExtra("REFERER_URL"));

        // A page handed back by ThirdPartyActivity is loaded instead of the site.
        Intent redirect = new Intent().putExtra(ThirdPartyActivity.THIRD_PARTY_REDIRECT_URL_EXTRA, SITE + "#market?mId=5002");
        // A new activity started with the redirect extra loads that page.
        assertEquals(SITE + "#market?mId=5002", lastUrl(start(redirect)));
    }

    @Test
    public void anUncaughtErrorIsLoggedThenLeftToThePlatformToEndTheApp() {
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = {null};
        // This records what the app's handler passes on. The app's onCreate below installs its
        // handler over this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        try {
            // onCreate runs again so the app's handler wraps the recording one.
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("crash");
            // The app's handler must hand the same throwable on, not swallow or replace it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
    }

    @Test
    public void searchListsHitsWithPricesAndAnEmptyBoxSendsNothing() throws Exception {
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.searchButton).performClick();   // the box is empty
        server.settle();
        // An empty box sends no Search request.
        assertTrue(server.requests("MobileService/Search").isEmpty());

        ListView list = search(activity, "harbour");
        assertEquals("harbour", server.requests("MobileService/Search").get(0).json().getString("searchText"));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("6", price(list, 1, R.id.back_price).getText().toString());
        assertEquals("6.4", price(list, 1, R.id.lay_price).getText().toString());

        activity.onBackPressed();
        // Back hides the search results.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tappingAMarketHitSelectsItAndShowsItsPage() throws Exception {
        MainActivity activity = start(new Intent());
        ListView list = search(activity, "harbour");
        // Position 1 is the market hit, King George Stakes.
        list.performItemClick(null, 1, 1);
        JSONObject selected = server.await("MobileService/SetSelected").json();
        assertTrue(selected.getBoolean("isMarket"));
        assertEquals(5005, selected.getLong("handle"));
        assertEquals("King George Stakes", selected.getString("name"));
        assertEquals(SITE + "#market?mId=5005", lastUrl(activity));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tappingAPriceShowsTheBetPage() throws Exception {
        MainActivity activity = start(new Intent());
        ListView list = search(activity, "harbour");
        price(list, 1, R.id.lay_price).performClick();
        JSONObject selected = server.await("MobileService/SetSelected").json();
        assertTrue(selected.getBoolean("isSelection"));
        assertEquals(50032, selected.getLong("handle"));
        assertEquals("Harbour Light", selected.getString("name"));
        // The URL carries the market, the selection, isBack=false for the lay button and the
        // tapped price 6.4.
        assertEquals(SITE + "#placebet?mId=5003&ocId=50032&isBack=false&price=6.4", lastUrl(activity));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void finishedPagesReportMarketsBetsAndTheCookie() throws Exception {
        MainActivity activity = start(new Intent());
        CookieManager.getInstance().setCookie(SITE, "session=abc123");
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // A market id no other test opens, as the last market reported is kept between tests.
        client.onPageFinished(webView(activity), SITE + "#market?mId=5006");
        // The same market with a refresh parameter is not reported again, so OpenedMarket is sent
        // once.
        client.onPageFinished(webView(activity), SITE + "#market?mId=5006&refresh=042");
        // The selection id comes from the confirm page, and the bet is reported once the receipt
        // page finishes.
        client.onPageFinished(webView(activity), SITE + "#placebetconfirm?mId=5006&ocId=50062");
        client.onPageFinished(webView(activity), SITE + "#receipt");
        // PlacedBet comes last, so the other requests are in once it arrives.
        server.await("MobileService/PlacedBet");

        List<StandInServer.Request> opened = server.requests("MobileService/OpenedMarket");
        assertEquals(1, opened.size());
        assertEquals(5006, opened.get(0).json().getLong("marketId"));
        assertEquals(50062, server.requests("MobileService/PlacedBet").get(0).json().getLong("selectionId"));
        List<StandInServer.Request> punter = server.requests("MobileService/UpdatePunterDetails");
        // Each of the four finished pages sends the punter details with the cookie.
        assertEquals(4, punter.size());
        assertEquals("session=abc123", punter.get(0).json().getString("cookie"));
    }

    @Test
    public void aNewerVersionIsOfferedAndOkOpensIt() throws Exception {
        MainActivity activity = start(new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.newVersion), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the click's handler runs and starts the viewer.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String versionUrl = new JSONObject(StandInServer.data("EvvazoPlusLatestVersionInformation.txt")).getString("versionUrl");
        assertEquals(versionUrl, view.getDataString());
    }

    @Test
    public void aNearbyMarketIsShown() throws Exception {
        Location cheltenham = new Location(LocationManager.NETWORK_PROVIDER);
        cheltenham.setLatitude(51.9010);
        cheltenham.setLongitude(-2.0700);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The last known location is set before start, so the app finds it during start-up.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cheltenham);
        MainActivity activity = start(new Intent());
        // A tolerance of 1e-9 requires the latitude to pass through unchanged.
        assertEquals(51.9010, server.await("MobileService/GetLocalMarket").json().getDouble("latitude"), 1e-9);
        assertEquals(SITE + "#market?mId=5003", lastUrl(activity));
    }

    @Test
    public void theSearchBoxCaptionClearsOnFocus() {
        MainActivity activity = start(new Intent());
        CaptionEditText box = (CaptionEditText) activity.findViewById(R.id.searchText);
        View button = activity.findViewById(R.id.searchButton);
        button.requestFocus();
        // The text is set while the box is unfocused, so gaining focus is what clears the caption.
        box.setText("Search");
        box.requestFocus();
        assertEquals("", box.getText().toString());
        // Typed text is kept.
        button.requestFocus();
        box.setText("chel");
        box.requestFocus();
        assertEquals("chel", box.getText().toString());
    }

    @Test
    public void pullingDownAMarketPageRefreshesIt() {
        MainActivity activity = start(new Intent());
        EvvazoWebView webView = webView(activity);
        webView.loadUrl(SITE + "#market?mId=5001");
        // Two pulls are made, so the second shows that the refresh parameter is replaced.
        for (int pull = 0; pull < 2; pull++) {
            long now = SystemClock.uptimeMillis();
            // This is a downward drag from y 20 to 160, 140 pixels in 100 ms, starting near the
            // top.
            webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0));
            webView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 90, 0));
            webView.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 160, 0));
            // The refresh parameter is replaced, not added again.
            assertTrue(lastUrl(activity), lastUrl(activity).matches("\\Q" + SITE + "#market?mId=5001\\E&refresh=\\d{3}"));
        }
    }
}
