/*
 * The stand-in TV's websocket protocols, on org.java-websocket servers: LG webOS SSAP on port 3000
 * (hello, register with a PIN on screen and a client key, setPin, listApps, foreground app, launch,
 * web app launch, and the pointer input socket whose button messages are key presses) and the
 * Samsung MSF channel (ms.channel.connect, ms.application.start, ms.webapplication.start). MSF
 * serves REST and websocket on one port, as the SDK derives one URL from the other: a small front
 * passes each connection to the websocket server or to TvHttp's MSF server by its first request.
 */
package standin.tv;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.tv.StandInTv.Model;

class TvSockets {

    private static final String WEBOS_STORE = "com.webos.app.discovery";

    private final StandInTv tv;
    private final List<WebSocketServer> servers = new ArrayList<>();
    private final Set<String> pointerSockets = new HashSet<>();
    private ServerSocket msfFront;

    TvSockets(StandInTv tv) {
        this.tv = tv;
    }

    void start() throws IOException {
        if (Model.LG_WEBOS == tv.model) {
            serve(3000, new Handler() {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    String path = handshake.getResourceDescriptor();
                    // The pointer socket is the path a getPointerInputSocket request handed out
                    conn.setAttachment(path.startsWith("/resources/") ? (pointerSocket(path) ? "pointer" : null) : new Ssap());
                    if (null == conn.getAttachment()) {
                        conn.close();
                    }
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    if (conn.getAttachment() instanceof Ssap) {
                        ssap(conn, (Ssap) conn.getAttachment(), message);
                        return;
                    }
                    for (String line : message.split("\n")) {
                        if (line.startsWith("name:")) {
                            tv.key(line.substring("name:".length()));
                        }
                    }
                }
            });
        } else if (Model.SAMSUNG_TIZEN == tv.model) {
            final int channel = serve(0, new Handler() {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    send(conn, json("event", "ms.channel.connect", "data",
                            json("id", UUID.randomUUID().toString(), "clients", new org.json.JSONArray())));
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    msf(conn, message);
                }
            }).getPort();
            msfFront = new ServerSocket(0, 50, StandInTv.LOOPBACK);
            tv.pool.execute(() -> front(channel, tv.http.msf.getAddress().getPort()));
        }
    }

    void stop() {
        for (WebSocketServer server : servers) {
            try {
                server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (null != msfFront) {
            try {
                msfFront.close();
            } catch (IOException ignored) {
            }
        }
    }

    void closeAll() {
        for (WebSocketServer server : servers) {
            for (WebSocket conn : server.getConnections()) {
                conn.close();
            }
        }
    }

    String msfUrl() {
        return null == msfFront ? null : "http://127.0.0.1:" + msfFront.getLocalPort() + "/api/v2/";
    }

    //////////////////////////////////////////////////////////////
    // LG webOS SSAP
    //////////////////////////////////////////////////////////////

    /** Per connection: registered (paired) or not, and the id of a register waiting for its PIN. */
    private static class Ssap {
        boolean registered;
        String pendingRegisterId;
    }

    private synchronized boolean pointerSocket(String path) {
        return pointerSockets.contains(path);
    }

    private synchronized String newPointerSocket(int port) {
        String path = "/resources/" + UUID.randomUUID().toString().replace("-", "") + "/netinput.pointer.sock";
        pointerSockets.add(path);
        return "ws://127.0.0.1:" + port + path;
    }

    private void ssap(WebSocket conn, Ssap session, String message) {
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            send(conn, json("type", "error", "error", "400 bad request", "payload", new JSONObject()));
            return;
        }
        String id = request.optString("id");
        String type = request.optString("type");
        String uri = request.optString("uri");
        JSONObject payload = request.optJSONObject("payload");
        if (null == payload) {
            payload = new JSONObject();
        }
        if ("hello".equals(type)) {
            send(conn, json("type", "hello", "id", id, "payload", json("protocolVersion", 1, "deviceType", "tv",
                    "deviceOS", "webOS", "deviceOSVersion", "4.1.0", "deviceUUID", tv.udn.substring(5), "pairingTypes", new org.json.JSONArray().put("PIN"))));
        } else if ("register".equals(type)) {
            String clientKey = payload.optString("client-key", null);
            if (tv.authorized(clientKey)) {
                // A key this TV handed out (or a TV that needs no pairing)
                session.registered = true;
                send(conn, json("type", "registered", "id", id, "payload",
                        json("client-key", null != clientKey ? clientKey : tv.newCredential())));
            } else if (null != session.pendingRegisterId) {
                send(conn, json("type", "error", "id", id, "error", "409 register already in progress", "payload", new JSONObject()));
            } else {
                session.pendingRegisterId = id;
                tv.showPin(8);
                send(conn, json("type", "response", "id", id, "payload", json("returnValue", true, "pairingType", "PIN")));
            }
        } else if ("ssap://pairing/setPin".equals(uri)) {
            if (null == session.pendingRegisterId) {
                send(conn, json("type", "error", "id", id, "error", "400 no pairing in progress", "payload", new JSONObject()));
            } else if (tv.acceptPin(payload.optString("pin"))) {
                session.registered = true;
                send(conn, json("type", "response", "id", id, "payload", json("returnValue", true)));
                send(conn, json("type", "registered", "id", session.pendingRegisterId, "payload", json("client-key", tv.newCredential())));
                session.pendingRegisterId = null;
            } else {
                send(conn, json("type", "error", "id", id, "error", "500 Application error", "payload", new JSONObject()));
            }
        } else if (!session.registered) {
            send(conn, json("type", "error", "id", id, "error", "401 insufficient permissions", "payload", new JSONObject()));
        } else {
            send(conn, json("type", "response", "id", id, "payload", ssapRequest(uri, payload, conn)));
        }
    }

    /** The payload answering a request of a registered client. */
    private JSONObject ssapRequest(String uri, JSONObject payload, WebSocket conn) {
        switch (uri) {
            case "ssap://com.webos.applicationManager/listApps":
                org.json.JSONArray apps = new org.json.JSONArray();
                for (String appId : tv.installedIds()) {
                    apps.put(json("id", appId, "title", appId));
                }
                return json("returnValue", true, "apps", apps);
            case "ssap://com.webos.applicationManager/getForegroundAppInfo":
                String running = tv.getRunningApp();
                return json("returnValue", true, "appId", null == running ? "" : running, "windowId", "");
            case "ssap://system.launcher/launch":
            case "ssap://webapp/launchWebApp":
                boolean web = uri.endsWith("launchWebApp");
                String appId = payload.optString(web ? "webAppId" : "id");
                Map<String, String> params = TvHttp.map(payload.optJSONObject(web ? "urlParams" : "params"));
                if (!web && WEBOS_STORE.equals(appId)) {
                    String query = params.containsKey("query") ? params.get("query") : "";
                    tv.openStore(appId, query.substring(query.lastIndexOf('/') + 1));
                } else if (!tv.launch(appId, params)) {
                    return json("returnValue", false, "errorCode", -101, "errorText", "app " + appId + " is not installed");
                }
                return json("returnValue", true, "id", appId, "sessionId", UUID.randomUUID().toString());
            case "ssap://com.webos.service.networkinput/getPointerInputSocket":
                return json("returnValue", true, "socketPath", newPointerSocket(conn.getLocalSocketAddress().getPort()));
            default:
                return json("returnValue", false, "errorCode", -1, "errorText", "no such service or method: " + uri);
        }
    }

    //////////////////////////////////////////////////////////////
    // Samsung MSF channel
    //////////////////////////////////////////////////////////////

    private void msf(WebSocket conn, String message) {
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String id = request.optString("id");
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (null == params) {
            params = new JSONObject();
        }
        if ("ms.application.start".equals(method)) {
            // The launch arguments come as a JSON string in params.data.id
            Map<String, String> args = new HashMap<>();
            JSONObject data = params.optJSONObject("data");
            if (null != data) {
                try {
                    args = TvHttp.map(new JSONObject(data.optString("id")));
                } catch (JSONException ignored) {
                }
            }
            if (tv.launch(params.optString("id"), args)) {
                send(conn, json("id", id, "result", true));
            } else {
                send(conn, json("event", "ms.error", "id", id, "data", json("message", "application not found", "code", 404)));
            }
        } else if ("ms.webapplication.start".equals(method)) {
            tv.launchUrl(params.optString("videoURL"), TvHttp.map(params.optJSONObject("args")));
            send(conn, json("id", id, "result", true));
        } else {
            send(conn, json("event", "ms.error", "id", id, "data", json("message", "unknown method " + method, "code", 400)));
        }
    }

    /* Each connection goes to the websocket server when its first request asks for an upgrade, else to HTTP. */
    private void front(int websocketPort, int httpPort) {
        while (!msfFront.isClosed()) {
            final Socket client;
            try {
                client = msfFront.accept();
            } catch (IOException e) {
                return;
            }
            tv.pool.execute(() -> {
                try (Socket c = client) {
                    byte[] head = new byte[16384];
                    int n = c.getInputStream().read(head);
                    if (n <= 0) {
                        return;
                    }
                    boolean upgrade = new String(head, 0, n, StandardCharsets.ISO_8859_1).toLowerCase(Locale.US).contains("upgrade: websocket");
                    try (Socket backend = new Socket(StandInTv.LOOPBACK, upgrade ? websocketPort : httpPort)) {
                        backend.getOutputStream().write(head, 0, n);
                        tv.pool.execute(() -> pipe(c, backend));
                        pipe(backend, c);
                    }
                } catch (IOException ignored) {
                }
            });
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    //////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////

    private interface Handler {
        void onOpen(WebSocket conn, ClientHandshake handshake);

        void onMessage(WebSocket conn, String message);
    }

    /** Starts a websocket server on 127.0.0.1 and waits until it listens. */
    private WebSocketServer serve(int port, final Handler handler) throws IOException {
        final CountDownLatch started = new CountDownLatch(1);
        final IOException[] failure = new IOException[1];
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(StandInTv.LOOPBACK, port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                if (!tv.isOn()) {
                    conn.close();
                    return;
                }
                handler.onOpen(conn, handshake);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if (tv.isOn()) {
                    handler.onMessage(conn, message);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (null == conn) {
                    failure[0] = new IOException("websocket server on port " + port, ex);
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("websocket server on port " + port + " did not start");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (null != failure[0]) {
            throw failure[0];
        }
        servers.add(server);
        return server;
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    /** A JSON object from key, value pairs. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
