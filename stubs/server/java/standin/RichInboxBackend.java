/*
 * Stand-in for the library's rich inbox at /rims/rich-mail-center-api/. The messages come
 * from inbox.json; each tracking id has its own read and deleted flags for them, all unread and not
 * deleted at first. check-state lists the messages not deleted with their read flag, or answers 304
 * when the client's state_hash is the MD5 of that same state as the client computes it (a JSON
 * object of id to read flag in id order); get-notification answers one message; mark-read and
 * mark-deleted set the flags.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

class RichInboxBackend implements StandInServer.Route {
    private static final String BASE = "/rims/rich-mail-center-api/";

    /** One message's flags for one tracking id. */
    private static class Flags {
        boolean read;
        boolean deleted;
    }

    /** The messages of the data file by id. */
    private Map<Integer, JSONObject> messages;
    /** Per tracking id, each message's flags in id order. */
    private final Map<String, TreeMap<Integer, Flags>> inboxes = new HashMap<>();

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.startsWith(BASE)) {
            return null;
        }
        String action = request.path.substring(BASE.length());
        if (action.equals("check-state") && request.method.equals("GET")) {
            return checkState(inbox(request.query.get("tracking_id")), request.query.get("state_hash"));
        }
        if (action.equals("get-notification") && request.method.equals("GET")) {
            return message(inbox(request.query.get("tracking_id")), Integer.parseInt(request.query.get("notification_id")));
        }
        if ((action.equals("mark-read") || action.equals("mark-deleted")) && request.method.equals("PUT")) {
            JSONObject payload = request.payload();
            Flags flags = inbox(payload.getString("tracking_id")).get(payload.getInt("notification_id"));
            if (flags == null) {
                return StandInServer.Response.notFound();
            }
            if (action.equals("mark-read")) {
                flags.read = true;
            } else {
                flags.deleted = true;
            }
            return StandInServer.Response.ok(new JSONObject());
        }
        return null;
    }

    private StandInServer.Response checkState(TreeMap<Integer, Flags> inbox, String stateHash) throws Exception {
        JSONObject state = new JSONObject();
        JSONArray notifications = new JSONArray();
        for (Map.Entry<Integer, Flags> entry : inbox.entrySet()) {
            if (!entry.getValue().deleted) {
                int read = entry.getValue().read ? 1 : 0;
                state.put(String.valueOf(entry.getKey()), read);
                notifications.put(new JSONObject().put("id", String.valueOf(entry.getKey())).put("read", read));
            }
        }
        if (md5(state.toString()).equals(stateHash)) {
            return new StandInServer.Response(304, "");
        }
        return StandInServer.Response.ok(new JSONObject().put("notification", notifications));
    }

    private StandInServer.Response message(TreeMap<Integer, Flags> inbox, int id) throws Exception {
        JSONObject message = messages.get(id);
        if (message == null) {
            return StandInServer.Response.notFound();
        }
        return StandInServer.Response.ok(new JSONObject(message.toString()).put("read", inbox.get(id).read ? 1 : 0));
    }

    /** The flags of a tracking id, made on its first request. */
    private TreeMap<Integer, Flags> inbox(String trackingId) throws Exception {
        if (messages == null) {
            messages = new HashMap<>();
            JSONArray data = new JSONArray(StandInServer.data("inbox.json"));
            for (int i = 0; i < data.length(); i++) {
                messages.put(data.getJSONObject(i).getInt("id"), data.getJSONObject(i));
            }
        }
        TreeMap<Integer, Flags> inbox = inboxes.get(trackingId);
        if (inbox == null) {
            inbox = new TreeMap<>();
            for (Integer id : messages.keySet()) {
                inbox.put(id, new Flags());
            }
            inboxes.put(trackingId, inbox);
        }
        return inbox;
    }

    /** Lowercase hex MD5, as the client writes it. */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
