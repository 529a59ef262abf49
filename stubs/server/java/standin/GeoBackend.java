/*
 * Stand-in for the library's geo session at /geodata/, and for the feed it is fed from:
 * /api/1.0/feed and /api/1.0/feed-queue keep what they are sent and answer {}. A feed-queue post
 * opens a geo session under its geo_session_token at the posted location;
 * GET /geodata/v1/geo/session/<appKey>/<token> answers the geo_data_conf of geo.json and those of
 * its geo_regions within near_meters of that location, 404 for an unknown token or app key.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class GeoBackend implements StandInServer.Route {
    private static final String SESSION_PATH = "/geodata/v1/geo/session/";
    private static final double EARTH_RADIUS_METERS = 6371000;

    /** Feed-queue bodies by geo_session_token. */
    private final Map<String, JSONObject> sessions = new HashMap<>();

    @Override
    public synchronized StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (request.path.equals("/api/1.0/feed")) {
            return StandInServer.Response.ok(new JSONObject());
        }
        if (request.path.equals("/api/1.0/feed-queue")) {
            JSONObject body = request.json();
            sessions.put(body.getString("geo_session_token"), body);
            return StandInServer.Response.ok(new JSONObject());
        }
        if (request.path.startsWith(SESSION_PATH) && request.method.equals("GET")) {
            String[] appKeyAndToken = request.path.substring(SESSION_PATH.length()).split("/");
            JSONObject session = appKeyAndToken.length == 2 ? sessions.get(appKeyAndToken[1]) : null;
            if (session == null || !appKeyAndToken[0].equals(session.optString("group_id"))) {
                return StandInServer.Response.notFound();
            }
            return StandInServer.Response.ok(geoSession(session.getJSONObject("payload")));
        }
        return null;
    }

    private static JSONObject geoSession(JSONObject position) throws Exception {
        JSONObject geo = new JSONObject(StandInServer.data("geo.json"));
        JSONArray near = new JSONArray();
        JSONArray regions = geo.getJSONArray("geo_regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            if (distanceMeters(position.getDouble("lat"), position.getDouble("long"),
                    region.getDouble("lat"), region.getDouble("long")) <= geo.getDouble("near_meters")) {
                near.put(region);
            }
        }
        return new JSONObject().put("geo_data_conf", geo.getJSONObject("geo_data_conf")).put("geo_regions", near);
    }

    /** Great-circle (haversine) distance. */
    private static double distanceMeters(double lat1, double long1, double lat2, double long2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(long2 - long1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLong / 2) * Math.sin(dLong / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }
}
