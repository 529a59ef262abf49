package com.evvazo.android.betdaqplus;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class PunterDetailsHelper {
    private static final String PUNTER_DETAILS_URL = "MobileService/UpdatePunterDetails";
    private static final String OPENED_MARKET_URL = "MobileService/OpenedMarket";
    private static final String PLACED_BET_URL = "MobileService/PlacedBet";
    /**
     * Shared across tasks: the last market reported and the selection waiting for a receipt.
     */
    private static long lastMarketId = 0;
    private static long selectionId = 0;


    public static void updatePunterDetails(String imei, String cookie, int versionCode) {
        PunterDetailsTask task = new PunterDetailsTask();
        task.setImei(imei);
        task.setCookie(cookie);
        task.setVersionCode(versionCode);
        task.execute();
    }

    public static void urlLoaded(String imei, String url, int versionCode) {
        UrlLoadedTask task = new UrlLoadedTask();
        task.setImei(imei);
        // The URL is lowercased, so UrlLoadedTask looks for "mid=" and "ocid=" in lowercase.
        task.setUrl(url.toLowerCase());
        task.setVersionCode(versionCode);
        task.execute();
    }

    private static class UrlLoadedTask extends AsyncTask<String, Void, Void> {

        private String imei;
        private String url;
        private int versionCode;

        @Override
        protected Void doInBackground(String... params){
            try {
                if (url.contains("#market")) {
                    // If "mid=" is absent, indexOf returns -1 and the substring starts at 3; the
                    // parse then fails and the catch logs it.
                    String tempMarketId = url.substring(url.indexOf("mid=") + 4);
                    if (tempMarketId.contains("&")) {
                        tempMarketId = tempMarketId.substring(0, tempMarketId.indexOf("&"));
                    }
                    long marketId = Long.parseLong(tempMarketId);

                    // Reports a market only when it differs from the previous one, so reloads of
                    // the same market are not resent.
                    if (marketId != lastMarketId) {
                        HttpRequestHelper helper = new HttpRequestHelper();

                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("imei", imei);
                        jsonObj.put("marketId", marketId);

                        helper.sendJSONPostToCloud(OPENED_MARKET_URL, jsonObj, versionCode);

                        lastMarketId = marketId;
                    }
                }
                else if(url.contains("#placebetconfirm")) {
                    // Cleared first so a failed parse leaves no earlier selection to report.
                    selectionId = 0;
                    String tempSelectionId = url.substring(url.indexOf("ocid=") + 5);
                    if (tempSelectionId.contains("&")) {
                        tempSelectionId = tempSelectionId.substring(0, tempSelectionId.indexOf("&"));
                    }
                    selectionId = Long.parseLong(tempSelectionId);
                }
                else if(url.contains("#receipt") && selectionId > 0) {
                    HttpRequestHelper helper = new HttpRequestHelper();

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("imei", imei);
                    jsonObj.put("selectionId", selectionId);

                    helper.sendJSONPostToCloud(PLACED_BET_URL, jsonObj, versionCode);

                    selectionId = 0;
                }
             }
            catch (Exception e) {
                Log.e("PunterDetailsHelper.UrlLoadedTask", e.toString());
            }
            return null;
        }

        private void setImei(String imei) {
            this.imei = imei;
        }

        private void setUrl(String url) { this.url = url;};

        private void setVersionCode(int versionCode) { this.versionCode = versionCode;}

    }

    private static class PunterDetailsTask extends AsyncTask<String, Void, Void> {

        private String imei;
        private String cookie;
        private int versionCode;

        @Override
        protected Void doInBackground(String... params) {
            try {
                HttpRequestHelper helper = new HttpRequestHelper();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("imei", imei);
                jsonObj.put("cookie", cookie);

                helper.sendJSONPostToCloud(PUNTER_DETAILS_URL, jsonObj, versionCode);
            }
            catch (Exception e) {
                Log.e("PunterDetailsHelper", e.toString());
            }
            return null;
        }

        private void setImei(String imei) {
            this.imei = imei;
        }

        private void setCookie(String cookie) {
            this.cookie = cookie;
        }

        private void setVersionCode(int versionCode) { this.versionCode = versionCode;}
    }
}
