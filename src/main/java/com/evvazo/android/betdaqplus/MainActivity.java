package com.evvazo.android.betdaqplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvazo.android.betdaqplus.Classes.SearchHit;
import com.evvazo.android.betdaqplus.Classes.SearchHitAdapter;
import com.pribelix.android.sdk.OlAndroidLibrary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The launcher: the exchange site in a web view, with a search box above it whose results are
 * shown in a list over the site.
 */
public class MainActivity extends Activity {
    private String imei;
    private int versionCode;
    private String siteUrl;

    private CaptionEditText searchText;
    private ListView searchResults;
    private EvvazoWebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerIntent(getIntent());

        imei = PhoneInfo.getImeiNumber(this);
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(EvvazoApp.applicationName, e.toString());
        }
        siteUrl = getString(R.string.mainSiteUrl);

        setContentView(R.layout.main);
        searchText = (CaptionEditText) findViewById(R.id.searchText);
        searchResults = (ListView) findViewById(R.id.searchResults);
        webView = (EvvazoWebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MainWebViewClient());

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty box (or one showing only the caption) sends nothing.
                String text = searchText.getTextNotDefault().toString();
                if (text.length() > 0) {
                    new SearchTask().execute(text);
                }
            }
        });
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchHit hit = (SearchHit) parent.getItemAtPosition(position);
                if (hit.IsMarket) {
                    SearchHelper.updateSelected(imei, SearchHelper.HandleType.Market, hit.Handle, hit.MarketName, versionCode);
                    webView.loadUrl(siteUrl + "#market?mId=" + hit.Handle);
                } else if (hit.IsEventClassifier) {
                    SearchHelper.updateSelected(imei, SearchHelper.HandleType.EventClassifier, hit.Handle, hit.ParentEventClassifierName, versionCode);
                    webView.loadUrl(siteUrl + "#eventclassifier?ecId=" + hit.Handle);
                }
                searchResults.setVisibility(View.GONE);
            }
        });

        String redirectUrl = getIntent().getStringExtra(ThirdPartyActivity.THIRD_PARTY_REDIRECT_URL_EXTRA);
        webView.loadUrl(redirectUrl != null ? redirectUrl : siteUrl);

        LocationHelper.updateLocation(imei, this, versionCode);
        new LocalMarketTask().execute();
        new VersionTask().execute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        registerIntent(intent);
        String redirectUrl = intent.getStringExtra(ThirdPartyActivity.THIRD_PARTY_REDIRECT_URL_EXTRA);
        if (redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }
    }

    // An intent with extras (such as a push's) is registered for analytics.
    private void registerIntent(Intent intent) {
        if (intent.getExtras() != null) {
            OlAndroidLibrary.getInstance(getApplicationContext()).registerIntent(intent);
        }
    }

    /**
     * Called by SearchHitAdapter when a back or lay price is tapped: shows the bet page of that
     * selection.
     */
    public void navigateToPrice(long marketHandle, long selectionId, boolean isBack, double price, String selectionName) {
        SearchHelper.updateSelected(imei, SearchHelper.HandleType.Selection, selectionId, selectionName, versionCode);
        searchResults.setVisibility(View.GONE);
        webView.loadUrl(siteUrl + "#placebet?mId=" + marketHandle + "&ocId=" + selectionId + "&isBack=" + isBack + "&price=" + price);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search results, then walks back through the site.
        if (searchResults.getVisibility() == View.VISIBLE) {
            searchResults.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class MainWebViewClient extends WebViewClient {
        /**
         * Links on the site's hosts stay in the web view; other http or https links open in
         * ThirdPartyActivity with the current page as referer.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (ThirdPartyActivity.isSiteHost(uri.getHost(), Uri.parse(siteUrl).getHost())) {
                return false;
            }
            if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                Intent intent = new Intent(MainActivity.this, ThirdPartyActivity.class);
                intent.putExtra("THIRD_PARTY_URL", url);
                intent.putExtra("REFERER_URL", view.getUrl());
                startActivity(intent);
                return true;
            }
            return false;
        }

        // Every finished page is reported, with the site's cookie for it.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            PunterDetailsHelper.urlLoaded(imei, url, versionCode);
            PunterDetailsHelper.updatePunterDetails(imei, CookieManager.getInstance().getCookie(url), versionCode);
        }
    }

    private class SearchTask extends AsyncTask<String, Void, List<SearchHit>> {
        @Override
        protected List<SearchHit> doInBackground(String... params) {
            List<SearchHit> hits = new ArrayList<SearchHit>();
            List<Long> selectionIds = new ArrayList<Long>();
            try {
                SearchResults.parseSearchHits(SearchHelper.searchTree(imei, params[0], versionCode), hits, selectionIds);
                if (!selectionIds.isEmpty()) {
                    SearchResults.parsePrices(SearchHelper.getPrices(imei, selectionIds, versionCode), hits);
                }
            } catch (JSONException e) {
                Log.e("SearchTask", e.toString());
            }
            return hits;
        }

        @Override
        protected void onPostExecute(List<SearchHit> hits) {
            searchResults.setAdapter(new SearchHitAdapter(MainActivity.this, hits));
            searchResults.setVisibility(View.VISIBLE);
        }
    }

    private class LocalMarketTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            return LocationHelper.getLocalMarketId(imei, MainActivity.this, versionCode);
        }

        @Override
        protected void onPostExecute(Long marketHandle) {
            if (marketHandle != 0) {
                webView.loadUrl(siteUrl + "#market?mId=" + marketHandle);
            }
        }
    }

    private class VersionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return VersionUpdateHelper.getVersion(versionCode);
        }

        // A newer version's URL is offered in a dialog whose OK opens it.
        @Override
        protected void onPostExecute(final String versionUrl) {
            if (versionUrl != null) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.alertTitle)
                        .setMessage(R.string.newVersion)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionUrl)));
                            }
                        })
                        .show();
            }
        }
    }
}
