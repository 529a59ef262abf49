/* Stand-in for the library's backend: sessions, events, tracking id, device, tags, split test, interstitial content. */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sessions, events, tracking id changes and device (un)registrations are kept by the server and
 * answered {}. Tags are stored per app key, tracking id and name. The split test picks a variant
 * from the text and campaign group token it is sent; interstitials come from interstitials.json
 * per placement. The feed, geo, rich inbox and cloud paths belong to the other routes.
 */
class LibraryBackend implements StandInServer.Route {
    private static final String TAG_PREFIX = "/tags/api";
    private static final String INTERSTITIAL_PREFIX = "/content-webservice/";

    /** Tags by "appKey/trackingId", then by name, as {"name","value","type"}. */
    private final Map<String, Map<String, JSONObject>> tags = new HashMap<>();

    @Override
    public synchronized StandInServer.Response handle(StandInServer.Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/api/0.8/") || path.equals("/ws/v1/device")) {
            return StandInServer.Response.ok(new JSONObject());
        }
        if (path.equals(TAG_PREFIX) && request.method.equals("POST")) {
            return batchSetTags(request.json());
        }
        if (path.startsWith(TAG_PREFIX + "/apps/")) {
            return tag(request, path.substring((TAG_PREFIX + "/apps/").length()).split("/", 5));
        }
        if (path.equals("/mdn/message/analytics")) {
            return splitTest(request.json());
        }
        if (path.startsWith(INTERSTITIAL_PREFIX)) {
            // The stand-in's address ends in "/", so the path may hold "//" before the app key.
            return interstitial(request, path.substring(INTERSTITIAL_PREFIX.length()).replaceFirst("^/+", "").split("/", 4));
        }
        return null;
    }

    /** parts: appKey, "tracking", trackingId, "tag", name ("*" for all in a DELETE). */
    private StandInServer.Response tag(StandInServer.Request request, String[] parts) throws Exception {
        if (parts.length != 5 || !parts[1].equals("tracking") || !parts[3].equals("tag")) {
            return StandInServer.Response.notFound();
        }
        String owner = parts[0] + "/" + parts[2];
        String name = parts[4];
        switch (request.method) {
            case "POST":
                JSONObject body = request.json();
                return StandInServer.Response.ok(store(owner, name, body.optString("value"), body.optString("type")));
            case "GET":
                JSONObject tag = tags.containsKey(owner) ? tags.get(owner).get(name) : null;
                return tag == null ? StandInServer.Response.notFound() : StandInServer.Response.ok(tag);
            case "DELETE":
                if (name.equals("*")) {
                    tags.remove(owner);
                    return StandInServer.Response.ok(new JSONObject());
                }
                return StandInServer.Response.notFound();
            default:
                return StandInServer.Response.notFound();
        }
    }

    private StandInServer.Response batchSetTags(JSONObject body) throws Exception {
        String owner = body.optString("app_key") + "/" + body.optString("tracking_id");
        JSONArray list = body.optJSONArray("tags");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject tag = list.getJSONObject(i);
            store(owner, tag.getString("name"), tag.optString("value"), tag.optString("type"));
        }
        return StandInServer.Response.ok(new JSONObject());
    }

    private JSONObject store(String owner, String name, String value, String type) throws Exception {
        JSONObject tag = new JSONObject().put("name", name).put("value", value).put("type", type);
        tags.computeIfAbsent(owner, key -> new HashMap<>()).put(name, tag);
        return tag;
    }

    /** Variant "A" or "B", picked from the campaign group token and the text. */
    private StandInServer.Response splitTest(JSONObject body) throws Exception {
        String token = body.optString("campaign_group_token");
        String text = body.optString("message");
        String variant = Math.floorMod((token + "|" + text).hashCode(), 2) == 0 ? "A" : "B";
        return StandInServer.Response.ok(new JSONObject()
                .put("campaign_group_token", token).put("message", text).put("variant", variant));
    }

    /** parts: appKey, trackingId, "interstitial", placement. Content only when the body asks for it. */
    private StandInServer.Response interstitial(StandInServer.Request request, String[] parts) throws Exception {
        if (parts.length != 4 || !parts[2].equals("interstitial")) {
            return StandInServer.Response.notFound();
        }
        JSONObject placement = new JSONObject(StandInServer.data("interstitials.json")).optJSONObject(parts[3]);
        if (placement == null) {
            return StandInServer.Response.notFound();
        }
        JSONObject answer = new JSONObject().put("placement", parts[3]).put("title", placement.getString("title"));
        if (request.json().optBoolean("getContent")) {
            answer.put("content", placement.getString("content"));
        }
        return StandInServer.Response.ok(answer);
    }
}
