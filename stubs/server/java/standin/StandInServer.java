/*
 * Stand-in for the servers the app talks to and that cannot be had here: the app's cloud service
 * (mobileCloudUrl), its download server (baseUrlDownload) and the library's backend (the hosts in
 * PribelixEndpoints). One HTTP server on 127.0.0.1 with a free port, started in-process by the start
 * and by the tests. It keeps every request it is sent; each area's answers are computed by its own
 * class (CloudService, LibraryBackend, GeoBackend, RichInboxBackend) from what it is sent and from
 * the data files beside it. Compiled for tests and the start only.
 */
package standin;

import android.os.Looper;

import com.evvazo.android.betdaqplus.EvvazoApp;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

public class StandInServer {

    /** One request as it arrived. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The body as JSON; an empty body gives an empty object. */
        public JSONObject json() {
            try {
                return new JSONObject(body.isEmpty() ? "{}" : body);
            } catch (JSONException e) {
                throw new IllegalStateException("Not JSON: " + body, e);
            }
        }

        /** The library wraps most bodies as {"payload": ...}: this is the inner object. */
        public JSONObject payload() {
            return json().optJSONObject("payload");
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** An answer: a status code and a body. */
    public static class Response {
        final int code;
        final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public static Response ok(Object body) {
            return new Response(200, body.toString());
        }

        public static Response notFound() {
            return new Response(404, "{\"error\":\"not found\"}");
        }
    }

    /** One area of the stand-in: answers the requests whose path it knows, null for the others. */
    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        routes.add(new CloudService());
        routes.add(new LibraryBackend());
        routes.add(new GeoBackend());
        routes.add(new RichInboxBackend());
        routes.add(request -> request.path.startsWith("/download/")
                ? download(request.path.substring("/download/".length())) : null);
    }

    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Points the app's two server addresses and every URL field of PribelixEndpoints at this
     * stand-in: "https://api.pribelix.com/0.8/session" becomes "<url>api/0.8/session".
     */
    public void pointAppAtThis() {
        EvvazoApp.mobileCloudSite = url() + "cloud/";
        EvvazoApp.baseUrlDownload = url() + "download/";
        try {
            for (Field field : PribelixEndpoints.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class && field.get(null) != null) {
                    field.set(null, ((String) field.get(null)).replaceFirst("^https?://([^./]+)[^/]*/?", url() + "$1/"));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every request so far whose path contains the given text, in arrival order. */
    public List<Request> requests(String pathPart) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.contains(pathPart)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Runs the main looper until a request whose path contains the given text has arrived, for up
     * to ten seconds, and returns the latest such request.
     */
    public Request await(String pathPart) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<Request> found = requests(pathPart);
            if (!found.isEmpty()) {
                settle();
                return found.get(found.size() - 1);
            }
            idleFor(20);
        }
        throw new AssertionError("No request to " + pathPart + " arrived; got " + requests());
    }

    /**
     * Runs the main looper and waits until no request has arrived for half a second, so background
     * work and the answers it posts back have settled.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 15000;
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            idleFor(25);
            int now = requests().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 500) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A data file of the stand-in, from stubs/server/data/standin. */
    public static String data(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("No stand-in data file " + name);
        }
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The download server answers each of its data files by name. */
    private static Response download(String name) {
        try {
            return Response.ok(data(name));
        } catch (IOException e) {
            return Response.notFound();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        synchronized (requests) {
            requests.add(request);
        }
        Response response = null;
        try {
            for (Route route : routes) {
                response = route.handle(request);
                if (response != null) {
                    break;
                }
            }
        } catch (Exception e) {
            response = new Response(500, String.valueOf(e));
        }
        if (response == null) {
            response = Response.notFound();
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (response.code == 304) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.sendResponseHeaders(response.code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
