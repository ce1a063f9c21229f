/*
 * Stand-in for a TV or streaming box on the local network, which can't be had here. One instance
 * plays one TV of the chosen Model on 127.0.0.1, one port per protocol: SSDP search replies (here),
 * Roku ECP, DIAL, LG UDAP, Samsung MSF, Sony Scalar/IRCC and Vizio SmartCast over HTTP(S) (TvHttp),
 * LG webOS SSAP and the Samsung MSF channel over websockets (TvSockets), the MSF discovery reply
 * and a Wake-on-LAN listener. Every reply is worked out from the TV's state: the apps it knows and
 * has installed, the app in the foreground, the store page it shows, the PIN on its screen, the
 * credentials it handed out, the keys pressed, the launches and whether it is on.
 * Ports that the SDK's code fixes are used as they are (webOS 3000, UDAP 8080, NetCast DIAL 56789,
 * Sony 80, SmartCast 7345); the others are ephemeral. Tests point the SDK's SSDP and Wake-on-LAN
 * settings at getSsdpPort() / getWolPort() on 127.0.0.1.
 */
package standin.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StandInTv {

    static final String DIAL_ST = "urn:dial-multiscreen-org:service:dial:1";

    /** The kinds of TV; what each answers on SSDP and describes itself as decides how the SDK sees it. */
    public enum Model {
        ROKU("Roku", "Roku Ultra", "4670X", "Roku Streaming Player", "roku:ecp", DIAL_ST),
        FIRE_TV("Amazon", "AFTMM", "AFTMM", "Fire TV Stick", DIAL_ST),
        XBOX_ONE("Microsoft Corporation", "Xbox One", "Xbox One", "Xbox One console", DIAL_ST),
        SONY_BDP("Sony Corporation", "BDP-S6500", "BDP-S6500", "Blu-ray Disc Player", DIAL_ST),
        LG_NETCAST("LG Electronics", "LG TV", "47LM7600", "LG NetCast TV", "urn:schemas-upnp-org:device:MediaRenderer:1"),
        LG_WEBOS("LG Electronics", "LG Smart TV", "55UK6300", "webOS TV", "urn:lge-com:service:webos-second-screen:1"),
        SONY_TV("Sony Corporation", "KDL-50W800B", "KDL-50W800B", "BRAVIA TV", "urn:schemas-sony-com:service:ScalarWebAPI:1"),
        SAMSUNG_TIZEN("Samsung Electronics", "UN55MU8000", "17_KANTM_UHD", "Samsung Smart TV"),
        VIZIO_SMARTCAST("VIZIO", "P65-C1", "P65-C1", "SmartCast TV");

        final String manufacturer, modelName, modelNumber, description;
        final List<String> searchTargets;

        Model(String manufacturer, String modelName, String modelNumber, String description, String... searchTargets) {
            this.manufacturer = manufacturer;
            this.modelName = modelName;
            this.modelNumber = modelNumber;
            this.description = description;
            this.searchTargets = Arrays.asList(searchTargets);
        }
    }

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final Model model;
    final String udn = "uuid:" + UUID.randomUUID();
    final String mac;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-tv");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    final TvHttp http = new TvHttp(this);
    private final TvSockets sockets = new TvSockets(this);
    private final List<DatagramSocket> udp = new ArrayList<>();
    private DatagramSocket ssdp, wol, msfDiscovery;

    // State
    private final List<Set<String>> known = new ArrayList<>();    // apps the store has, each under its ids
    private final List<Set<String>> installed = new ArrayList<>();
    private String running;                 // id (or web URL) the foreground app was started by
    private boolean runningIsWeb;
    private String storePage;               // app shown on the store page while the store is in front
    private final List<String> launches = new ArrayList<>();
    private Map<String, String> launchParams = new HashMap<>();
    private final List<String> keys = new ArrayList<>();
    private String pin;                     // PIN on the screen while a pairing is pending
    private final Set<String> credentials = new LinkedHashSet<>();
    private boolean pairingRequired = true;
    private boolean on = true;
    volatile boolean wolEnabled;
    private BiConsumer<String, Map<String, String>> onLaunch; // starts the launched app's code

    public StandInTv(Model model) {
        this.model = model;
        byte[] b = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        mac = String.format("02:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4]);
        wolEnabled = Model.SONY_TV != model; // a Sony TV wakes on LAN once setWolMode turned it on
    }

    /** Opens the ports of this model and answers on them until stop(). */
    public StandInTv start() throws IOException {
        ssdp = udp(0, this::onSearch);
        wol = udp(0, this::onMagicPacket);
        if (Model.SAMSUNG_TIZEN == model) {
            msfDiscovery = udp(0, this::onMsfDiscover);
        }
        http.start();
        sockets.start();
        return this;
    }

    public void stop() {
        for (DatagramSocket socket : udp) {
            socket.close();
        }
        http.stop();
        sockets.stop();
        pool.shutdownNow();
    }

    //////////////////////////////////////////////////////////////
    // Accessors for tests
    //////////////////////////////////////////////////////////////

    /** The store offers an app known under these ids (ECP id, DIAL name, webOS id ...). */
    public synchronized StandInTv addStoreApp(String... ids) {
        if (null == app(known, ids[0])) {
            known.add(new LinkedHashSet<>(Arrays.asList(ids)));
        }
        return this;
    }

    public synchronized StandInTv installApp(String... ids) {
        addStoreApp(ids);
        Set<String> app = app(known, ids[0]);
        if (!installed.contains(app)) {
            installed.add(app);
        }
        return this;
    }

    public synchronized void uninstallApp(String id) {
        Set<String> app = app(installed, id);
        if (null != app && isRunning(id)) {
            home();
        }
        installed.remove(app);
    }

    public synchronized boolean isInstalled(String id) {
        return null != app(installed, id);
    }

    /** The id (or web app URL) the app in front was started by; the store's id while it shows; null at home. */
    public synchronized String getRunningApp() {
        return running;
    }

    public synchronized String getStorePage() {
        return storePage;
    }

    public synchronized List<String> getLaunches() {
        return new ArrayList<>(launches);
    }

    public synchronized List<String> getKeys() {
        return new ArrayList<>(keys);
    }

    /** The PIN the screen shows while a pairing waits for it, else null. */
    public synchronized String getShownPin() {
        return pin;
    }

    /** When false, the TV accepts any client without pairing. */
    public synchronized void setPairingRequired(boolean required) {
        pairingRequired = required;
    }

    public synchronized void powerOff() {
        on = false;
        home();
        sockets.closeAll();
    }

    public synchronized void powerOn() {
        on = true;
    }

    public synchronized boolean isOn() {
        return on;
    }

    public String getUdn() {
        return udn;
    }

        public String getMac() {
        return mac;
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public int getWolPort() {
        return wol.getLocalPort();
    }

    public int getMsfDiscoveryPort() {
        return null == msfDiscovery ? -1 : msfDiscovery.getLocalPort();
    }

    /** Base URL of the device description, ECP and DIAL server. */
    public String getDeviceUrl() {
        return http.deviceUrl();
    }

    /** The MSF service URL (Samsung), null for other models. */
    public String getMsfUrl() {
        return sockets.msfUrl();
    }

    //////////////////////////////////////////////////////////////
    // State changes the protocols make
    //////////////////////////////////////////////////////////////

    synchronized boolean isKnown(String id) {
        return null != app(known, id);
    }

    synchronized boolean isRunning(String id) {
        Set<String> app = app(installed, id);
        return null != running && (running.equals(id) || (null != app && app.contains(running)));
    }

    synchronized boolean isWebAppRunning() {
        return null != running && runningIsWeb;
    }

    synchronized List<String> installedIds() {
        List<String> ids = new ArrayList<>();
        for (Set<String> app : installed) {
            ids.addAll(app);
        }
        return ids;
    }

    /** Brings an installed app to the front; false if it is not installed. */
    synchronized boolean launch(String id, Map<String, String> params) {
        if (!isInstalled(id)) {
            return false;
        }
        started(id, false, params);
        return true;
    }

    /** Opens a web app at its URL in the TV's browser runtime. */
    synchronized void launchUrl(String url, Map<String, String> params) {
        started(url, true, params);
    }

    private void started(String id, boolean web, Map<String, String> params) {
        running = id;
        runningIsWeb = web;
        storePage = null;
        launches.add(id);
        launchParams = null == params ? new HashMap<>() : params;
        if (null != onLaunch) {
            onLaunch.accept(id, launchParams);
        }
    }

    /** Called with the app's id and launch parameters each time an app starts on this TV. */
    public synchronized void setOnLaunch(BiConsumer<String, Map<String, String>> onLaunch) {
        this.onLaunch = onLaunch;
    }

    /** The store comes to the front (started by storeId) showing the page of appId. */
    synchronized void openStore(String storeId, String appId) {
        running = storeId;
        runningIsWeb = false;
        storePage = appId;
    }

    /** Closes the app if it is in front (the TV goes home); false if it is not. */
    public synchronized boolean close(String id) {
        if (!isRunning(id)) {
            return false;
        }
        home();
        return true;
    }

    synchronized void home() {
        running = null;
        runningIsWeb = false;
        storePage = null;
    }

    /** A key press: Home goes home; Select/Enter/OK on a store page installs the app shown. */
    synchronized void key(String key) {
        keys.add(key);
        String k = key.toLowerCase(Locale.US);
        if ("home".equals(k)) {
            home();
        } else if (("select".equals(k) || "enter".equals(k) || "20".equals(k)) && null != storePage && isKnown(storePage)) {
            installApp(storePage);
        }
    }

    synchronized String showPin(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(random.nextInt(10));
        }
        pin = sb.toString();
        return pin;
    }

    /** True, and the PIN leaves the screen, when the PIN typed is the one shown. */
    synchronized boolean acceptPin(String typed) {
        if (null == pin || !pin.equals(typed)) {
            return false;
        }
        pin = null;
        return true;
    }

    synchronized String newCredential() {
        String credential = UUID.randomUUID().toString().replace("-", "");
        credentials.add(credential);
        return credential;
    }

    synchronized void trust(String credential) {
        credentials.add(credential);
    }

    synchronized boolean authorized(String credential) {
        return !pairingRequired || credentials.contains(credential);
    }

    int randomToken() {
        return 1 + random.nextInt(999999);
    }

    private static Set<String> app(List<Set<String>> apps, String id) {
        for (Set<String> app : apps) {
            if (app.contains(id)) {
                return app;
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////
    // UDP: SSDP search, Wake-on-LAN, MSF discovery
    //////////////////////////////////////////////////////////////

    private interface PacketHandler {
        void onPacket(DatagramSocket socket, DatagramPacket packet) throws IOException;
    }

    /* Reuse-address, so the SDK's socket listening on the same port can bind beside it. */
    private DatagramSocket udp(int port, PacketHandler handler) throws IOException {
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(LOOPBACK, port));
        udp.add(socket);
        pool.execute(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    handler.onPacket(socket, packet);
                } catch (IOException e) {
                    return;
                }
            }
        });
        return socket;
    }

    private void onSearch(DatagramSocket socket, DatagramPacket packet) throws IOException {
        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        if (!message.startsWith("M-SEARCH") || !isOn()) {
            return;
        }
        String st = "";
        for (String line : message.split("\r?\n")) {
            if (line.toUpperCase(Locale.US).startsWith("ST:")) {
                st = line.substring(3).trim();
            }
        }
        for (String target : model.searchTargets) {
            if (target.equalsIgnoreCase(st) || "ssdp:all".equalsIgnoreCase(st)) {
                String location = http.deviceUrl() + ("roku:ecp".equals(target) ? "/" : "/dd.xml");
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: Linux/4.4 UPnP/1.0 StandInTv/1.0\r\nST: " + target
                        + "\r\nUSN: " + udn + "::" + target + "\r\n\r\n";
                send(socket, reply, packet);
            }
        }
    }

    private void onMagicPacket(DatagramSocket socket, DatagramPacket packet) {
        String hex = "";
        for (int i = 0; i < packet.getLength(); i++) {
            hex += String.format("%02x", packet.getData()[i]);
        }
        String target = mac.replace(":", "");
        if (wolEnabled && hex.equals("ffffffffffff" + String.join("", Collections.nCopies(16, target)))) {
            powerOn();
        }
    }

    private void onMsfDiscover(DatagramSocket socket, DatagramPacket packet) throws IOException {
        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        if (!message.contains("\"discover\"") || !isOn()) {
            return;
        }
        JSONObject alive = new JSONObject();
        try {
            alive.put("type", "alive").put("sid", udn)
                    .put("data", new JSONObject().put("v2", new JSONObject().put("uri", getMsfUrl())));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        send(socket, alive.toString(), packet);
    }

    private static void send(DatagramSocket socket, String message, DatagramPacket to) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }
}
