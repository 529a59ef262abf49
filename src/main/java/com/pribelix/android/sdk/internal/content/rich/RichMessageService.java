/*
 * Talks to the rich-inbox endpoints through a shared HttpClient. Two methods send PUTs that mark a
 * message deleted or read and report nothing back. The other two send GETs that read the inbox
 * state or a single message and pass the outcome to a handler the caller supplies. Every request
 * body carries tracking_id and appkey, plus the message id or the state hash. HttpClient answers
 * through an anonymous HttpResponseHandler. Its onFailure (IOException), onError (status and body)
 * and onResponse (body) are each turned into one of the caller's callbacks.
 */
package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.rich.RichMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the client, so one instance can serve any number of calls.
 */
public class RichMessageService {
    private HttpClient httpClient;

    public RichMessageService(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Sends notification_id, appkey and tracking_id to the mark-deleted URL. The call has no
     * response handler, so neither success nor failure reaches the caller, and a payload error is
     * only logged.
     */
    public void deleteMessage(int messageId, String trackingId, String appkey) {
        JSONObject data = new JSONObject();
        try {
            data.put("notification_id", messageId);
            data.put("appkey", appkey);
            data.put("tracking_id", trackingId);
            httpClient.httpPutWithPayload(PribelixEndpoints.richInboxMarkDeleteUrl, data);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: JSON Error in DeleteMessage: " + e);
        }
    }

    /**
     * Uses the same payload as deleteMessage but sends it to the mark-read URL; the endpoint is
     * the only difference between the two.
     */
    public void updateMessageReadStatus(int messageId, String trackingId, String appkey) {
        JSONObject data = new JSONObject();
        try {
            data.put("notification_id", messageId);
            data.put("appkey", appkey);
            data.put("tracking_id", trackingId);
            httpClient.httpPutWithPayload(PribelixEndpoints.richInboxMarkReadUrl, data);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: JSON Error in UpdateMessageRead: " + e);
        }
    }

    /**
     * tableHash is sent as state_hash so the server can compare it with its own inbox state. The
     * handler gets null when the server answers 304 Not Modified, a list of notification objects
     * when a body comes back, and a failure message in every other case.
     */
    public void richInboxGetState(String trackingId, String appkey, String tableHash, final GetMessagesResponseHandler responseHandler) {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("tracking_id", trackingId);
            jsonPayload.put("appkey", appkey);
            jsonPayload.put("state_hash", tableHash);

            Logger.d("OLRichLibrary: GetState JSON toString: " + jsonPayload.toString());

            httpClient.httpGet(PribelixEndpoints.richInboxCheckStateUrl, jsonPayload, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OLRichLibrary: GetState Failure " + e + ": " + e);
                    responseHandler.onFailure("Failure occured when fetching rich messages. Error: " + e.getMessage());
                }

                @Override
                public void onError(String responseData, int code) {
                    // A 304 comes through onError because it is not a success status. It is turned
                    // into onSuccess(null), which is distinct from an empty list, meaning an inbox
                    // with no messages.
                    if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        Logger.d("No new rich content from server");
                        responseHandler.onSuccess(null);
                    } else {
                        Logger.e("OLRichLibrary: GetState Error, code: " + code + ", data: " + responseData);
                        responseHandler.onFailure("Error occured while fetching rich messages. HTTP error code: " + code + ", response: " + responseData);
                    }
                }

                @Override
                public void onResponse(String responseData) {
                    Logger.d("OLRichLibrary: GetState Success: " + responseData);
                    try {
                        // A body that is not JSON, or has no "notification" array, ends in the
                        // catch below, which reports it as a failure.
                        JSONObject response = new JSONObject(responseData);
                        ArrayList<JSONObject> obj = new ArrayList<JSONObject>();

                        Logger.d("OLRichLibrary: Response String: " + response.getJSONArray("notification"));

                        JSONArray array = response.getJSONArray("notification");

                        Logger.d("OLRichLibrary: Array Length: " + array.length());

                        // Copies the array in server order. An empty array still gives a non-null
                        // list; for example, {"notification":[]} leads to onSuccess with a list of
                        // size 0.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject row = array.getJSONObject(i);
                            obj.add(row);
                        }

                        responseHandler.onSuccess(obj);

                    } catch (JSONException ex) {
                        Logger.d("OLRichLibrary: GetState Success JSON Error: " + ex);
                        responseHandler.onFailure("Error occured while reading rich messages: " + ex.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            // Reached only when building the payload fails. The request is then never sent and
            // responseHandler gets no callback.
            Logger.e("OLRichLibrary: JSON Error in GetState: " + e);
        }
    }

    /**
     * Fetches a single message by id. A transport failure, any non-success status or a body that
     * does not parse ends in onFail, with no detail passed on.
     */
    public void richMessageGet(String messageId, String trackingId, String appkey, final RichReturnMessage responseHandler){
        try {

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("tracking_id", trackingId);
            jsonPayload.put("appkey", appkey);
            jsonPayload.put("notification_id", messageId);

            Logger.d("OLRichLibrary: GetOne PayLoad: " + jsonPayload.toString());

            httpClient.httpGet(PribelixEndpoints.richInboxGetMessageUrl, jsonPayload, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OLRichLibrary: Get Rich Message Error: " + e);
                    responseHandler.onFail();
                }

                @Override
                public void onError(String responseData, int code) {
                    Logger.e("OLRichLibrary: Get Rich Message Error, code:" + code + ": data: " + responseData);
                    responseHandler.onFail();
                }

                @Override
                public void onResponse(String responseData) {
                    Logger.d("OLRichLibrary: GetOne Success: " + responseData);
                    try{
                        // The whole response object is handed to RichMessage, so the body itself
                        // is the message rather than a wrapper around it.
                        JSONObject obj = new JSONObject(responseData);
                        // If parsing fails here, the catch below calls onFail.
                        responseHandler.onSuccess(new RichMessage(obj));
                    } catch (JSONException ex) {
                        Logger.e("Json error in parsing get rich message response", ex);
                        responseHandler.onFail();
                    }
                }
            });
        } catch (JSONException e) {
            // As in richInboxGetState, a payload error is only logged, and the handler is not
            // called.
            Logger.d("OLRichLibrary: JSON Error in Get One: " + e);
        }
    }
}
