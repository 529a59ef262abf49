/*
 * Stand-in for the app's cloud service (MobileService/*) at /cloud/. Search, prices and
 * the local market are computed from the markets in markets.json and what the app posts; the
 * reports (SetLocation, SetSelected, UpdatePunterDetails, OpenedMarket, PlacedBet) are kept by the
 * server's request log and answered {}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

class CloudService implements StandInServer.Route {
    private static final String PREFIX = "/cloud/MobileService/";
    /** How far a market may be from the posted position to count as local. */
    private static final double LOCAL_KM = 5;

    @Override
    public StandInServer.Response handle(StandInServer.Request request) throws Exception {
        if (!request.path.startsWith(PREFIX)) {
            return null;
        }
        JSONObject body = request.json();
        JSONArray markets = new JSONObject(StandInServer.data("markets.json")).getJSONArray("markets");
        switch (request.path.substring(PREFIX.length())) {
            case "Search":
                return StandInServer.Response.ok(search(markets, body.getString("searchText")));
            case "GetSearchPrices":
                return StandInServer.Response.ok(prices(markets, body.getJSONArray("selectionIds")));
            case "GetLocalMarket":
                return StandInServer.Response.ok(localMarket(markets, body.getDouble("latitude"), body.getDouble("longitude")));
            case "SetLocation":
            case "SetSelected":
            case "UpdatePunterDetails":
            case "OpenedMarket":
            case "PlacedBet":
                return StandInServer.Response.ok(new JSONObject());
            default:
                return null;
        }
    }

    /** The markets whose market, parent or selection names contain the text, ignoring case. */
    private static JSONObject search(JSONArray markets, String searchText) throws Exception {
        String text = searchText.toLowerCase(Locale.ROOT);
        JSONArray hits = new JSONArray();
        for (int m = 0; m < markets.length(); m++) {
            JSONObject market = markets.getJSONObject(m);
            JSONArray selections = market.getJSONArray("selections");
            boolean found = contains(market.getString("name"), text) || contains(market.getString("parent"), text);
            JSONArray items = new JSONArray();
            for (int s = 0; s < selections.length(); s++) {
                JSONObject selection = selections.getJSONObject(s);
                found |= contains(selection.getString("name"), text);
                items.put(new JSONObject().put("hs", selection.getString("name")).put("si", selection.getLong("id")));
            }
            if (found) {
                hits.put(new JSONObject()
                        .put("h", market.getLong("handle"))
                        .put("st", market.getString("start"))
                        .put("pn", market.getString("parent"))
                        .put("tn", market.getString("top"))
                        .put("th", market.getLong("topHandle"))
                        .put("im", true)
                        .put("iec", false)
                        .put("mn", market.getString("name"))
                        .put("sp", true)
                        .put("his", items));
            }
        }
        return new JSONObject().put("searchHits", hits);
    }

    private static boolean contains(String name, String lowerText) {
        return name.toLowerCase(Locale.ROOT).contains(lowerText);
    }

    /** Back and lay prices of the requested selection ids, each with its market's handle. */
    private static JSONObject prices(JSONArray markets, JSONArray selectionIds) throws Exception {
        JSONArray prices = new JSONArray();
        for (int i = 0; i < selectionIds.length(); i++) {
            long id = selectionIds.getLong(i);
            for (int m = 0; m < markets.length(); m++) {
                JSONArray selections = markets.getJSONObject(m).getJSONArray("selections");
                for (int s = 0; s < selections.length(); s++) {
                    JSONObject selection = selections.getJSONObject(s);
                    if (selection.getLong("id") == id) {
                        prices.put(new JSONObject().put("mi", markets.getJSONObject(m).getLong("handle")).put("si", id)
                                .put("bp", selection.getDouble("back")).put("lp", selection.getDouble("lay")));
                    }
                }
            }
        }
        return new JSONObject().put("prices", prices);
    }

    /** The handle of the market nearest the position, when it is within LOCAL_KM; else {}. */
    private static JSONObject localMarket(JSONArray markets, double latitude, double longitude) throws Exception {
        JSONObject nearest = null;
        double nearestKm = LOCAL_KM;
        for (int m = 0; m < markets.length(); m++) {
            JSONObject market = markets.getJSONObject(m);
            double km = distanceKm(latitude, longitude, market.getDouble("latitude"), market.getDouble("longitude"));
            if (km <= nearestKm) {
                nearest = market;
                nearestKm = km;
            }
        }
        return nearest == null ? new JSONObject() : new JSONObject().put("localMarketHandle", nearest.getLong("handle"));
    }

    // Great-circle distance (haversine) on a sphere of the earth's mean radius.
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
