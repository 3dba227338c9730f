/*
 * Stand-in for the game's event backend and its push service, which can't be had here: one small
 * HTTP server on 127.0.0.1, started in-process by the example and the tests. It answers each event
 * with a reply chosen by the event's name, taking its data from the JSON files beside it, and
 * acknowledges the others with a reply named after the event. It keeps what it received.
 */
package backend;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BackendServer {

    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<JSONObject>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            try {
                JSONObject event = parseEvent(read(exchange));
                keep(event);
                respond(exchange, reply(event.getString("name")));
            } catch (JSONException e) {
                respond(exchange, 400, e.getMessage());
            }
        });
        server.createContext("/push", exchange -> {
            try {
                keep(new JSONObject().put("name", "gameDataPush").put("objects", new JSONArray(read(exchange))));
                respond(exchange, "{}");
            } catch (JSONException e) {
                respond(exchange, 400, e.getMessage());
            }
        });
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Points the app's settings for the backend and the push service at this server.
     */
    public void pointSettingsAt(Context context) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("backendUrl", base + "/events")
                .putString("pushServiceUrl", base + "/push")
                .commit();
    }

    /**
     * All that was received, in order: events as name, data, ts and queued; pushed game data as
     * "gameDataPush" with its objects.
     */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<JSONObject>(received);
        }
    }

    public List<JSONObject> received(String name) {
        List<JSONObject> named = new ArrayList<JSONObject>();
        for (JSONObject request : received()) {
            if (name.equals(request.optString("name"))) {
                named.add(request);
            }
        }
        return named;
    }

    private void keep(JSONObject request) {
        synchronized (received) {
            received.add(request);
        }
    }

    /**
     * Reads "name=...&data=...&ts=...&queued=...", where the data is JSON that may hold any text.
     */
    static JSONObject parseEvent(String body) throws JSONException {
        int data = body.indexOf("&data=");
        int ts = body.lastIndexOf("&ts=");
        int queued = body.lastIndexOf("&queued=");
        if (!body.startsWith("name=") || data < 0 || ts < data || queued < ts) {
            throw new JSONException("not an event: " + body);
        }
        return new JSONObject()
                .put("name", body.substring("name=".length(), data))
                .put("data", new JSONObject(body.substring(data + "&data=".length(), ts)))
                .put("ts", body.substring(ts + "&ts=".length(), queued))
                .put("queued", Boolean.parseBoolean(body.substring(queued + "&queued=".length())));
    }

    private static String reply(String eventName) throws JSONException {
        switch (eventName) {
            case "requestConfig":
                return reply("config", "config", "request", "config.json");
            case "requestGameData":
                return reply("gameData", "gameData", "request", "gameData.json");
            case "requestPlayerData":
                return reply("playerData", "playerData", "request", "playerData.json");
            case "requestPackages":
                return reply("packages", "packages", "request", "packages.json");
            case "advertisementInit":
                return reply("advertisement", "advertisement", "init", "advertisementInit.json");
            default:
                return new JSONObject().put("name", eventName).put("type", "ack").put("action", "received")
                        .put("data", new JSONObject()).toString();
        }
    }

    private static String reply(String name, String type, String action, String dataFile) throws JSONException {
        String data;
        try (InputStream in = BackendServer.class.getResourceAsStream(dataFile)) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JSONException("can't read " + dataFile);
        }
        return new JSONObject().put("name", name).put("type", type).put("action", action)
                .put("data", new JSONObject(data)).toString();
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, String json) throws IOException {
        respond(exchange, 200, json);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
