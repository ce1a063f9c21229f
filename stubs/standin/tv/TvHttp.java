/*
 * The stand-in TV's HTTP protocols, as the SDK's controllers call them: the UPnP device description
 * with Roku ECP and DIAL beside it, LG NetCast UDAP, Sony Scalar JSON-RPC and IRCC, and Vizio
 * SmartCast over HTTPS (self-signed certificate from smartcast.p12 on the class path). Each reply
 * follows from the request and the StandInTv's state. A TV that is off drops every connection.
 */
package standin.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.tv.StandInTv.Model;

class TvHttp {

    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final String SONY_HOME = "AAAAAQAAAAEAAABgAw==";

    private final StandInTv tv;
    private final List<HttpServer> servers = new ArrayList<>();
    private HttpServer device;
    HttpServer msf;

    // Protocol state that lives in the TV's services
    private boolean udapPaired;
    private String smartcastPairingDevice;
    private int smartcastPairingToken;

    TvHttp(StandInTv tv) {
        this.tv = tv;
    }

    void start() throws IOException {
        if (!tv.model.searchTargets.isEmpty()) {
            device = serve(Model.LG_NETCAST == tv.model ? 56789 : 0, null, this::device);
        }
        if (Model.LG_NETCAST == tv.model) {
            serve(8080, null, this::udap);
        } else if (Model.SONY_TV == tv.model) {
            serve(80, null, this::sony);
        } else if (Model.VIZIO_SMARTCAST == tv.model) {
            serve(7345, sslContext(), this::smartcast);
        } else if (Model.SAMSUNG_TIZEN == tv.model) {
            msf = serve(0, null, this::msf); // reached through the MSF port of TvSockets
        }
    }

    void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    String deviceUrl() {
        return null == device ? null : "http://127.0.0.1:" + device.getAddress().getPort();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    private HttpServer serve(int port, SSLContext ssl, final Handler handler) throws IOException {
        InetSocketAddress address = new InetSocketAddress(StandInTv.LOOPBACK, port);
        HttpServer server;
        if (null == ssl) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.setExecutor(tv.pool);
        server.createContext("/", ex -> {
            try {
                if (tv.isOn()) {
                    handler.handle(ex);
                }
            } catch (JSONException | RuntimeException e) {
                reply(ex, 400, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        server.start();
        servers.add(server);
        return server;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = TvHttp.class.getResourceAsStream("smartcast.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("SmartCast keystore", e);
        }
    }

    //////////////////////////////////////////////////////////////
    // Device description, Roku ECP, DIAL
    //////////////////////////////////////////////////////////////

    private void device(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        boolean ecp = Model.ROKU == tv.model;
        boolean dial = tv.model.searchTargets.contains(StandInTv.DIAL_ST) || Model.LG_NETCAST == tv.model;
        if ("/".equals(path) || "/dd.xml".equals(path)) {
            if (dial) {
                ex.getResponseHeaders().add("Application-URL", deviceUrl() + "/apps/");
            }
            reply(ex, 200, "text/xml", description());
        } else if (ecp && "/query/device-info".equals(path)) {
            reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><device-info>"
                    + "<udn>" + tv.udn.substring(5) + "</udn><serial-number>" + serial() + "</serial-number>"
                    + "<vendor-name>" + tv.model.manufacturer + "</vendor-name><model-name>" + tv.model.modelName + "</model-name>"
                    + "<friendly-device-name>" + friendlyName() + "</friendly-device-name><network-name>StandInNet</network-name>"
                    + "<wifi-mac>" + tv.mac + "</wifi-mac><ethernet-mac>" + tv.mac + "</ethernet-mac>"
                    + "<advertising-id>" + tv.udn.substring(5) + "</advertising-id>"
                    + "<power-mode>PowerOn</power-mode></device-info>");
        } else if (ecp && "/query/apps".equals(path)) {
            StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><apps>");
            for (String id : tv.installedIds()) {
                apps.append("<app id=\"").append(id).append("\" type=\"appl\" version=\"1.0.0\">").append(id).append("</app>");
            }
            reply(ex, 200, "text/xml", apps.append("</apps>").toString());
        } else if (ecp && "POST".equals(method) && path.startsWith("/launch/")) {
            String id = path.substring("/launch/".length());
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            if ("11".equals(id)) {
                tv.openStore(id, params.get("contentID"));
                reply(ex, 200, "text/plain", "");
            } else {
                reply(ex, tv.launch(id, params) ? 200 : 404, "text/plain", "");
            }
        } else if (ecp && "POST".equals(method) && path.startsWith("/keypress/")) {
            tv.key(path.substring("/keypress/".length()));
            reply(ex, 200, "text/plain", "");
        } else if (dial && path.startsWith("/apps/")) {
            dial(ex, path.substring("/apps/".length()), method);
        } else if (dial && path.startsWith("/store/")) {
            tv.openStore("store", path.substring("/store/".length()));
            reply(ex, 200, "text/html", "<html><body>" + tv.getStorePage() + "</body></html>");
        } else {
            reply(ex, 404, "text/plain", "");
        }
    }

    private void dial(HttpExchange ex, String name, String method) throws IOException {
        if (name.endsWith("/run")) {
            name = name.substring(0, name.length() - "/run".length());
            reply(ex, "DELETE".equals(method) && tv.close(name) ? 200 : 404, "text/plain", "");
        } else if ("POST".equals(method)) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (tv.launch(name, query(body))) {
                ex.getResponseHeaders().add("Location", deviceUrl() + "/apps/" + name + "/run");
                reply(ex, 201, "text/plain", "");
            } else {
                reply(ex, 404, "text/plain", "");
            }
        } else if (tv.isKnown(name)) {
            String state = !tv.isInstalled(name) ? "installable=" + deviceUrl() + "/store/" + name
                    : tv.isRunning(name) ? "running" : "stopped";
            reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\"><name>" + name + "</name>"
                    + "<options allowStop=\"true\"/><state>" + state + "</state>"
                    + ("running".equals(state) ? "<link rel=\"run\" href=\"run\"/>" : "") + "</service>");
        } else {
            reply(ex, 404, "text/plain", "");
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + friendlyName() + "</friendlyName><manufacturer>" + tv.model.manufacturer + "</manufacturer>"
                + "<modelDescription>" + tv.model.description + "</modelDescription><modelName>" + tv.model.modelName + "</modelName>"
                + "<modelNumber>" + tv.model.modelNumber + "</modelNumber><serialNumber>" + serial() + "</serialNumber>"
                + "<UDN>" + tv.udn + "</UDN></device></root>";
    }

    private String friendlyName() {
        return tv.model.modelName + " (stand-in)";
    }

    private String serial() {
        return tv.mac.replace(":", "").toUpperCase();
    }

    //////////////////////////////////////////////////////////////
    // LG NetCast UDAP: pairing with the key on screen, store page, keys
    //////////////////////////////////////////////////////////////

    private void udap(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = tag(body, "name");
        int status = 400;
        if (path.endsWith("/pairing") && "showKey".equals(name)) {
            tv.showPin(6);
            status = 200;
        } else if (path.endsWith("/pairing") && "hello".equals(name)) {
            String key = tag(body, "value");
            udapPaired = tv.authorized(key) || tv.acceptPin(key);
            if (udapPaired) {
                tv.trust(key);
            }
            status = udapPaired ? 200 : 401;
        } else if (!udapPaired) {
            status = 401;
        } else if (path.endsWith("/apptoapp/command") && "SearchCMDPlaySDPContent".equals(name)) {
            tv.openStore("store", tag(body, "item_id"));
            status = 200;
        } else if (path.endsWith("/command") && "HandleKeyInput".equals(name)) {
            tv.key(tag(body, "value"));
            status = 200;
        }
        reply(ex, status, "text/xml", "");
    }

    //////////////////////////////////////////////////////////////
    // Sony Scalar (JSON-RPC under /sony/<service>) and IRCC
    //////////////////////////////////////////////////////////////

    private void sony(HttpExchange ex) throws IOException, JSONException {
        String service = ex.getRequestURI().getPath().replaceFirst("^/sony/", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).replaceFirst("^auth=", "");
        if ("IRCC".equals(service)) {
            if (!tv.authorized(cookie)) {
                reply(ex, 403, "text/xml", "");
                return;
            }
            String code = tag(body, "IRCCCode");
            tv.key(SONY_HOME.equals(code) ? "Home" : code);
            reply(ex, 200, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"/></s:Body></s:Envelope>");
            return;
        }
        JSONObject request = new JSONObject(body);
        String method = request.optString("method");
        JSONArray params = request.optJSONArray("params");
        JSONObject first = null == params ? null : params.optJSONObject(0);
        JSONObject response = new JSONObject().put("id", request.optInt("id"));
        int status = 200;
        if ("accessControl".equals(service) && "actRegister".equals(method)) {
            String clientId = first.optString("clientid");
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            boolean registered;
            if (null != authorization) {
                String credentials = new String(Base64.getDecoder().decode(authorization.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8);
                registered = tv.acceptPin(credentials.substring(credentials.indexOf(':') + 1));
                if (registered) {
                    tv.trust(clientId);
                }
            } else {
                registered = tv.authorized(clientId);
                if (!registered) {
                    tv.showPin(4);
                }
            }
            if (registered) {
                ex.getResponseHeaders().add("Set-Cookie", "auth=" + tv.newCredential() + "; Path=/sony/; Max-Age=1209600");
                response.put("result", new JSONArray());
            } else {
                status = 401;
                response.put("error", new JSONArray().put(401).put("Unauthorized"));
            }
        } else if (!tv.authorized(cookie)) {
            status = 403;
            response.put("error", new JSONArray().put(403).put("Forbidden"));
        } else if ("system".equals(service) && "setWolMode".equals(method)) {
            tv.wolEnabled = first.optBoolean("enabled");
            response.put("result", new JSONArray());
        } else if ("system".equals(service) && "getSystemInformation".equals(method)) {
            response.put("result", new JSONArray().put(new JSONObject().put("product", "TV").put("name", "BRAVIA")
                    .put("model", tv.model.modelName).put("macAddr", tv.mac).put("serial", serial())));
        } else if ("appControl".equals(service) && "setActiveApp".equals(method)) {
            String uri = first.optString("uri");
            boolean launched = true;
            if (uri.startsWith("localapp://webappruntime")) {
                tv.launchUrl(uri, new HashMap<>());
            } else {
                launched = tv.launch(uri, new HashMap<>());
            }
            response.put(launched ? "result" : "error", launched ? new JSONArray() : new JSONArray().put(41401).put("Not found"));
        } else if ("appControl".equals(service) && "terminateApps".equals(method)) {
            tv.home();
            response.put("result", new JSONArray());
        } else if ("avContent".equals(service) && "getPlayingContentInfo".equals(method)) {
            // An app in front hides what the tuner or an input plays
            JSONObject playing = null != tv.getRunningApp() ? new JSONObject().put("source", "unknown").put("uri", "unknown")
                    : new JSONObject().put("source", "extInput:hdmi").put("uri", "extInput:hdmi?port=1").put("title", "HDMI 1");
            response.put("result", new JSONArray().put(playing));
        } else {
            response.put("error", new JSONArray().put(12).put("No Such Method"));
        }
        reply(ex, status, "application/json", response.toString());
    }

    //////////////////////////////////////////////////////////////
    // Vizio SmartCast: pairing (start, pair, status) and app launch
    //////////////////////////////////////////////////////////////

    private void smartcast(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        String auth = ex.getRequestHeaders().getFirst("AUTH");
        JSONObject response = new JSONObject();
        int status = 200;
        if ("/pairing/start".equals(path)) {
            String device = request.optString("DEVICE_ID");
            if (null != smartcastPairingDevice && !smartcastPairingDevice.equals(device) && null != tv.getShownPin()) {
                response.put("STATUS", status("BLOCKED"));
            } else {
                smartcastPairingDevice = device;
                smartcastPairingToken = tv.randomToken();
                tv.showPin(4);
                response.put("STATUS", status("SUCCESS")).put("ITEM", new JSONObject()
                        .put("PAIRING_REQ_TOKEN", smartcastPairingToken).put("CHALLENGE_TYPE", 1));
            }
        } else if ("/pairing/pair".equals(path)) {
            if (!request.optString("DEVICE_ID").equals(smartcastPairingDevice)
                    || request.optInt("PAIRING_REQ_TOKEN") != smartcastPairingToken) {
                response.put("STATUS", status("INVALID_PARAMETER"));
            } else if (tv.acceptPin(request.optString("RESPONSE_VALUE"))) {
                smartcastPairingDevice = null;
                response.put("STATUS", status("SUCCESS")).put("ITEM", new JSONObject().put("AUTH_TOKEN", tv.newCredential()));
            } else {
                response.put("STATUS", status("INVALID_PIN"));
            }
        } else if (!tv.authorized(auth)) {
            status = 403;
            response.put("STATUS", status("UNAUTHORIZED"));
        } else if ("/pairing/status".equals(path)) {
            response.put("STATUS", status("SUCCESS"));
        } else if ("/app/launch".equals(path)) {
            JSONObject value = request.getJSONObject("VALUE");
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            params.put("MESSAGE", value.optString("MESSAGE"));
            boolean launched = tv.launch(value.optString("APP_ID"), params);
            response.put("STATUS", status(launched ? "SUCCESS" : "FAILURE"));
        } else {
            status = 404;
            response.put("STATUS", status("URI_NOT_FOUND"));
        }
        reply(ex, status, "application/json", response.toString());
    }

    private static JSONObject status(String result) throws JSONException {
        return new JSONObject().put("RESULT", result);
    }

    //////////////////////////////////////////////////////////////
    // Samsung MSF REST (/api/v2/): device info, application and web application state
    //////////////////////////////////////////////////////////////

    private void msf(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String applications = "/api/v2/applications/";
        JSONObject response = new JSONObject();
        int status = 200;
        if ("/api/v2/".equals(path)) {
            JSONObject device = new JSONObject().put("type", "Samsung SmartTV").put("name", friendlyName())
                    .put("modelName", tv.model.modelName).put("model", tv.model.modelNumber).put("id", tv.udn).put("udn", tv.udn)
                    .put("ssid", "StandInNet").put("wifiMac", tv.mac).put("ip", "127.0.0.1").put("PowerState", "on");
            response.put("id", tv.udn).put("name", friendlyName()).put("type", "Samsung SmartTV").put("version", "2.0.25")
                    .put("uri", tv.getMsfUrl()).put("device", device);
        } else if (path.startsWith(applications)) {
            String id = path.substring(applications.length()).replaceFirst("/$", "");
            if ("PUT".equals(method)) {
                // Opens the store page of the app
                if (tv.isKnown(id)) {
                    tv.openStore("store", id);
                }
                response.put("ok", tv.isKnown(id));
            } else if (!tv.isInstalled(id)) {
                status = 404;
                response.put("code", 404).put("message", "Not Found");
            } else if ("POST".equals(method) || "DELETE".equals(method)) {
                reply(ex, 200, "application/json", String.valueOf("POST".equals(method) ? tv.launch(id, null) : tv.close(id)));
                return;
            } else {
                response.put("id", id).put("name", id).put("running", tv.isRunning(id)).put("visible", tv.isRunning(id))
                        .put("version", "1.0.0");
            }
        } else if ("/api/v2/webapplication/".equals(path)) {
            boolean running = tv.isWebAppRunning();
            response.put("running", running).put("visible", running).put("url", running ? tv.getRunningApp() : "");
        } else {
            status = 404;
            response.put("code", 404).put("message", "Not Found");
        }
        reply(ex, status, "application/json", response.toString());
    }

    //////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////

    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, 0 == bytes.length ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** "a=1&b=2" (URL-encoded) as a map; null or empty gives an empty map. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (null != raw && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static Map<String, String> map(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (null != json) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }
}
