/*
 * Stand-in for the PubNub network (the cloud messaging service behind the SDK's default sync channel),
 * which can't be reached here. It speaks the few plain-HTTP calls that the com.pubnub:pubnub-gson client
 * makes: time, publish (GET with the message in the path, or POST) and the v2 subscribe long-poll, plus
 * presence leave/heartbeat. Each published message is kept with a new timetoken and handed to every
 * subscribe poll on its channel whose timetoken is older. Runs in-process on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class SyncRelay {

    private static final long POLL_MILLIS = 5000;

    private final HttpServer server;
    private final List<Object[]> messages = new ArrayList<>(); // {timetoken, channel, publisher, payload}
    private long lastTimetoken = System.currentTimeMillis() * 10000L;

    public SyncRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public SyncRelay start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The origin (host:port) that the channel config hands to the PubNub client. */
    public String getOrigin() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getRawPath().split("/");
        String query = ex.getRequestURI().getRawQuery();
        String reply;
        int status = 200;
        try {
            if (path.length > 1 && path[1].equals("time")) {
                reply = "[" + nextTimetoken(false) + "]";
            } else if (path.length > 6 && path[1].equals("publish")) {
                // /publish/<pub key>/<sub key>/0/<channel>/0[/<message>]
                String payload = path.length > 7 ? decode(path[7])
                        : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = "[1,\"Sent\",\"" + publish(decode(path[5]), param(query, "uuid"), payload) + "\"]";
            } else if (path.length > 4 && path[1].equals("v2") && path[2].equals("subscribe")) {
                // /v2/subscribe/<sub key>/<channels>/0?tt=<timetoken>
                reply = subscribe(Arrays.asList(decode(path[4]).split(",")), Long.parseLong(param(query, "tt")));
            } else if (path.length > 2 && path[2].equals("presence")) {
                reply = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
            } else {
                status = 404;
                reply = "{\"status\":404,\"message\":\"Not Found\"}";
            }
        } catch (JSONException | RuntimeException | InterruptedException e) {
            status = 400;
            reply = "{\"status\":400,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private synchronized long nextTimetoken(boolean advance) {
        if (advance) {
            lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000L);
        }
        return lastTimetoken;
    }

    private synchronized String publish(String channel, String publisher, String payload) {
        long timetoken = nextTimetoken(true);
        messages.add(new Object[]{timetoken, channel, publisher, payload});
        notifyAll();
        return String.valueOf(timetoken);
    }

    private synchronized String subscribe(List<String> channels, long since) throws JSONException, InterruptedException {
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        JSONArray found = new JSONArray();
        // The first call (timetoken 0) only learns the current timetoken, as PubNub does.
        while (since != 0) {
            for (Object[] m : messages) {
                if ((long) m[0] > since && channels.contains(m[1])) {
                    found.put(new JSONObject().put("a", "1").put("f", 0).put("i", m[2])
                            .put("p", new JSONObject().put("t", String.valueOf(m[0])).put("r", 1))
                            .put("c", m[1]).put("d", new JSONTokener((String) m[3]).nextValue()));
                }
            }
            long wait = deadline - System.currentTimeMillis();
            if (found.length() > 0 || wait <= 0) {
                break;
            }
            wait(wait);
        }
        long timetoken = since == 0 || found.length() == 0 ? Math.max(since, nextTimetoken(false))
                : Long.parseLong(found.getJSONObject(found.length() - 1).getJSONObject("p").getString("t"));
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(timetoken)).put("r", 1))
                .put("m", found).toString();
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return decode(pair.substring(name.length() + 1));
            }
        }
        return "";
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
