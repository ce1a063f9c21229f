/*
 * Stand-in for the SDK's cloud config server, which can't be had here. Serves, per app id, the config
 * that ConfigManager reads (GET /config/<appId>) from the data file config.json beside it, with the
 * sync channel's origin pointed at the given relay (plain http://), the metrics endpoint pointed at
 * itself and the caller's address as externalIp; answers GET /ip with the caller's address, records every metrics
 * event POSTed to /metrics, and keeps each rendezvous (RSVP) POSTed to /screen/set, answering success. An unknown app id gets 404. Runs in-process on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ConfigServer {

    private final HttpServer server;
    private final JSONArray items;
    private final String relayOrigin;
    private final List<JSONObject> metricsEvents = new ArrayList<>();
    private final List<JSONObject> rendezvous = new ArrayList<>();

    public ConfigServer(int port, String relayOrigin) throws IOException, JSONException {
        try (InputStream in = ConfigServer.class.getResourceAsStream("config.json")) {
            items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("items");
        }
        this.relayOrigin = relayOrigin;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ConfigServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The sync channel keys that the app's config names, with the relay's origin as host:port. */
    public JSONObject getSyncChannel(String appId) throws JSONException {
        return findItem(appId).getJSONObject("syncChannel").put("origin", relayOrigin);
    }

    /** The metrics events received so far, oldest first. */
    public synchronized List<JSONObject> getMetricsEvents() {
        return new ArrayList<>(metricsEvents);
    }

    /** The rendezvous data set so far (app_id, screen_device_id ...), oldest first. */
    public synchronized List<JSONObject> getRendezvous() {
        return new ArrayList<>(rendezvous);
    }

    /** The config held for the app id, live: what a caller changes here is served from the next fetch. */
    public JSONObject getConfig(String appId) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("appId").equals(appId)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String caller = ex.getRemoteAddress().getAddress().getHostAddress();
        int status = 200;
        String reply;
        try {
            if (path.startsWith("/config/")) {
                JSONObject item = findItem(path.substring("/config/".length()));
                if (null == item) {
                    status = 404;
                    reply = "{\"error\":\"unknown app id\"}";
                } else {
                    item.put("externalIp", caller);
                    item.getJSONObject("syncChannel").put("origin", "http://" + relayOrigin);
                    item.getJSONObject("metricsParams").put("endpoint", getBaseURL() + "/metrics");
                    reply = new JSONObject().put("data", new JSONObject().put("items", new JSONArray().put(item))).toString();
                }
            } else if (path.equals("/ip")) {
                reply = new JSONObject().put("ip", caller).toString();
            } else if (path.equals("/metrics") && ex.getRequestMethod().equals("POST")) {
                JSONObject event = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    metricsEvents.add(event);
                }
                reply = "{}";
            } else if (path.equals("/screen/set") && ex.getRequestMethod().equals("POST")) {
                JSONObject set = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    rendezvous.add(set.getJSONObject("data"));
                }
                reply = new JSONObject().put("status", "success").toString();
            } else {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":\"bad JSON\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JSONObject findItem(String appId) throws JSONException {
        JSONObject item = getConfig(appId);
        return null == item ? null : new JSONObject(item.toString());
    }
}
