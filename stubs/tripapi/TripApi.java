/*
 * Replacement for the ride service's trip API, which can't be had here. It serves the three
 * endpoints that NotificationActionReceiver calls on a loopback port, keeps each trip's state and
 * answers JSON made from it. route() sends the app's requests for the API's host to it through
 * Android's own HTTP stack, which, unlike the JDK's, sends PATCH.
 */
package tripapi;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TripApi {
    private static final Pattern TRIP_COMMAND = Pattern.compile("/api/trips/([^/]+)/(cancel|retry)");
    private static final Map<String, Integer> ROUTES = new HashMap<>();
    private static boolean routing;

    /** What the API knows of one trip. */
    public static final class Trip {
        public boolean cancelled;
        public int retries;
        public boolean notification;
        public String authToken;
        /** The messages sent to the trip's driver: the message type, then ": " and the text if any. */
        public final List<String> messages = new ArrayList<>();

        JSONObject toJson(String id) throws JSONException {
            return new JSONObject().put("id", id).put("cancelled", cancelled).put("retries", retries)
                    .put("messages", new JSONArray(messages));
        }
    }

    private final Map<String, Trip> trips = new HashMap<>();
    private final HttpServer server;

    private TripApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the API and routes the app's requests for the given host to it. */
    public static TripApi route(String host) throws IOException {
        TripApi api = new TripApi();
        synchronized (ROUTES) {
            ROUTES.put(host, api.server.getAddress().getPort());
            if (!routing) {
                routing = true;
                URL jdkHttps = new URL("https://localhost/"); // keeps the JDK's handler for every other host
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        Integer port;
                        synchronized (ROUTES) {
                            port = ROUTES.get(url.getHost());
                        }
                        return port == null ? new URL(jdkHttps, url.toExternalForm()).openConnection()
                                : new URL("http", "127.0.0.1", port, url.getFile(), new HttpHandler()).openConnection();
                    }
                } : null);
            }
        }
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of what the API knows of a trip, or null when nothing was sent for it. */
    public synchronized Trip trip(String id) {
        Trip trip = trips.get(id);
        if (trip == null) {
            return null;
        }
        Trip copy = new Trip();
        copy.cancelled = trip.cancelled;
        copy.retries = trip.retries;
        copy.notification = trip.notification;
        copy.authToken = trip.authToken;
        copy.messages.addAll(trip.messages);
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        Matcher command = TRIP_COMMAND.matcher(path);
        String id;
        int status = 200;
        synchronized (this) {
            if (command.matches() && method.equals("PATCH")) {
                id = command.group(1);
                Trip trip = trips.computeIfAbsent(id, key -> new Trip());
                if (command.group(2).equals("cancel")) {
                    trip.cancelled = true;
                } else {
                    trip.retries++;
                }
                trip.notification = "true".equals(form.get("notification"));
            } else if (path.equals("/api/notify_driver") && method.equals("POST") && form.containsKey("trip_id")
                    && form.containsKey("message_type")) {
                id = form.get("trip_id");
                trips.computeIfAbsent(id, key -> new Trip()).messages.add(form.get("message_type")
                        + (form.containsKey("message") ? ": " + form.get("message") : ""));
            } else {
                id = null;
                status = command.matches() || path.equals("/api/notify_driver") ? 400 : 404;
            }
            if (id != null) {
                trips.get(id).authToken = exchange.getRequestHeaders().getFirst("Auth-Token");
            }
        }
        byte[] body;
        try {
            body = (id == null ? new JSONObject().put("error", status == 404 ? "not found" : "bad request")
                    : trip(id).toJson(id)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
