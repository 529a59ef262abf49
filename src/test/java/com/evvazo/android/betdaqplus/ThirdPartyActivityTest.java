package com.evvazo.android.betdaqplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInSetup;

public class ThirdPartyActivityTest extends StandInSetup {
    private static final String SITE = "https://partner.example/odds";
    private ThirdPartyActivity activity;
    private WebView webView;

    /** Starts the screen and waits for LoadUrlTask to load the URL (if one is given). */
    private ShadowWebView open(String url) throws Exception {
        // REFERER_URL is expected back as the Referer header of the first load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdPartyActivity.class)
                .putExtra("REFERER_URL", "https://cloud.evvazo.example/home").putExtra("THIRD_PARTY_URL", url);
        activity = Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        // The load arrives asynchronously. This polls for up to about 5 s and idles the main
        // looper each time so that posted work runs. With a null URL the loop is skipped.
        for (int i = 0; url != null && web.getLastLoadedUrl() == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web;
    }

    @Test
    public void loadsWithRefererAndSendsMainSiteLinksToMainActivity() throws Exception {
        ShadowWebView web = open(SITE);
        assertEquals(SITE, web.getLastLoadedUrl());
        assertEquals("https://cloud.evvazo.example/home", web.getLastAdditionalHttpHeaders().get("Referer"));

        WebViewClient client = web.getWebViewClient();
        // Links on the partner's host load in this web view, and shouldOverrideUrlLoading returns
        // true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://partner.example/next"));
        assertEquals("https://partner.example/next", web.getLastLoadedUrl());
        // Only the host counts: the main site's name in a foreign link's query keeps it here.
        client.shouldOverrideUrlLoading(webView, "https://partner.example/go?to=mobile03.exchange.example");
        assertEquals("https://partner.example/go?to=mobile03.exchange.example", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Each of these hosts counts as the main site. Over http or https, each starts
        // MainActivity with the link in THIRD_PARTY_REDIRECT_URL_EXTRA.
        for (String link : new String[]{"https://cloud.evvazo.example/bet", "http://mobile03.exchange.example/a",
                "https://mobile03.exchange-uk.example/b"}) {
            client.shouldOverrideUrlLoading(webView, link);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(link, started.getStringExtra(ThirdPartyActivity.THIRD_PARTY_REDIRECT_URL_EXTRA));
        }
        // Handing a link to MainActivity also finishes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callLinkErrorsDialOrMailOtherErrorsShowConnectionError() throws Exception {
        ShadowWebView web = open(SITE);
        WebViewClient client = web.getWebViewClient();
        // With history to go back to, each dial or mail error also steps the web view back, which
        // is why the count below is 3.
        web.setCanGoBack(true);
        String[][] links = {{"tel:0123", Intent.ACTION_DIAL, "tel:0123"},
                {"mailto:bets@partner.example", Intent.ACTION_SENDTO, "mailto:bets@partner.example"},
                {"wtai://wp/mc;0456", Intent.ACTION_DIAL, "tel:0456"}};
        for (String[] link : links) {
            // Every case passes the same error code, so only the failing URL decides between dial,
            // mail and the dialog.
            client.onReceivedError(webView, -10, "unsupported scheme", link[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        assertEquals(3, web.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Any other failing URL hides the web view and shows a dialog. The screen finishes only
        // when the dialog's positive button is clicked.
        client.onReceivedError(webView, -10, "unsupported scheme", "https://partner.example/gone");
        assertEquals(View.GONE, webView.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so that anything the click posted runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUrlFinishesAtOnce() throws Exception {
        open(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesFullscreenFirstThenGoesBackThenFinishes() throws Exception {
        ShadowWebView web = open(SITE);
        web.getWebViewClient().onPageFinished(webView, SITE);
        web.pushEntryToHistory(SITE);
        web.pushEntryToHistory("https://partner.example/next");

        boolean[] hidden = {false};
        // The flag records whether leaving fullscreen calls the custom view's callback.
        web.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());

        // The first back press only leaves fullscreen. It clears the flag, calls the callback and
        // shows the normal layout again, with no history step.
        activity.onBackPressed();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, web.getGoBackInvocations());

        // There are two history entries, so this press steps back once. The next press has nothing
        // left to go back to and finishes the screen.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
