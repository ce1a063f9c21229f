package tv.belsario;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.ssdp.SSDPController;
import tv.belsario.model.discovery.scanners.ssdp.SSDPSocket;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of discovery: which SSDP messages give a service, the TV type a description gives, and
 * which typed devices the device cache lists. Descriptions come from an HTTP server of the test's
 * own, built from the query (m manufacturer, n model name, x model number, d description); a path
 * in gone answers 404. One method: the SDK's singletons outlive Robolectric's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class DiscoveryRulesTest {

    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private static final String SCALAR = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final Set<String> gone = ConcurrentHashMap.newKeySet();
    private String base;

    @Test
    public void ssdpRepliesDescriptionTypesAndCachedDevices() throws Exception {
        // SSDP: a search reply or an alive announcement of a known target gives a service; a
        // byebye, a search request, an unknown target or a reply with no target gives none
        int ssdpPort = SSDPSocket.sPort;
        try (DatagramSocket free = new DatagramSocket()) {
            SSDPSocket.sPort = free.getLocalPort();
        }
        SSDPSocket.sAddress = "127.0.0.1";
        SSDPSocket socket = new SSDPSocket();
        socket.init();
        try (DatagramSocket tv = new DatagramSocket()) {
            SSDPServiceInstance reply = receive(socket, tv, "HTTP/1.1 200 OK\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:1\r\n"
                    + "LOCATION: http://127.0.0.1:8060/\r\nSERVER: Roku/9.0\r\n\r\n");
            assertEquals(ServiceType.ECP, reply.mServiceType);
            assertEquals("http://127.0.0.1:8060/", reply.mXMLURL);
            assertEquals("uuid:roku:ecp:1", reply.mUSN);
            assertEquals("127.0.0.1", reply.mInternalIP);
            SSDPServiceInstance alive = receive(socket, tv, "NOTIFY * HTTP/1.1\r\nNT: " + DIAL + "\r\nNTS: ssdp:alive\r\nUSN: uuid:d\r\n\r\n");
            assertEquals(ServiceType.DIAL, alive.mServiceType);
            assertEquals("NONE", alive.mXMLURL);
            assertNull(receive(socket, tv, "NOTIFY * HTTP/1.1\r\nNT: " + DIAL + "\r\nNTS: ssdp:byebye\r\nUSN: uuid:d\r\n\r\n"));
            assertNull(receive(socket, tv, "M-SEARCH * HTTP/1.1\r\nST: roku:ecp\r\nMAN: \"ssdp:discover\"\r\n\r\n"));
            assertNull(receive(socket, tv, "HTTP/1.1 200 OK\r\nST: urn:example:service:Unknown:1\r\nLOCATION: http://x/\r\n\r\n"));
            assertNull(receive(socket, tv, "HTTP/1.1 200 OK\r\nLOCATION: http://x/\r\n\r\n"));
        } finally {
            socket.close();
            SSDPSocket.sPort = ssdpPort;
        }

        // The type a description gives (the types of the stand-in TVs aside, which TvTypesTest finds)
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = description(ex.getRequestURI().getRawQuery()).getBytes("UTF-8");
            ex.sendResponseHeaders(gone.contains(ex.getRequestURI().getPath()) ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(DeviceType.CHROMECAST, type(DIAL, "/", "m=Google+Inc.&n=Eureka+Dongle"));
            assertEquals(DeviceType.BAD_DEVICE, type(DIAL, "/", "m=Sony+Corporation&n=KDL-50W800B&d=BRAVIA+TV"));
            assertEquals(DeviceType.BAD_DEVICE, type(DIAL, "/", "m=Samsung+Electronics&n=UN55&d=Tizen+TV"));
            assertEquals(DeviceType.UNKNOWN, type(DIAL, "/", "m=Samsung+Electronics&n=UN55&d=Smart+TV"));
            assertEquals(DeviceType.BAD_DEVICE, type(DIAL, "/", "m=LG+Electronics&n=LG+TV"));
            assertEquals(DeviceType.UNKNOWN, type(DIAL, "/", "m=Acme&n=Box"));
            assertEquals("COMMAND_FAILED", ((BelsarioError) describe(DIAL, "127.0.0.1", "/", "d=No+maker+or+model")).getError());
            assertEquals(DeviceType.SONY_ANDROID_TV, type(SCALAR, "/sony/webapi/ssdp/dd.xml", "m=Sony+Corporation&x=BDP-X"));
            assertEquals(DeviceType.BAD_DEVICE, type(SCALAR, "/", "m=Sony+Corporation&x=BDP-S6500"));
            assertEquals(DeviceType.BAD_DEVICE, type(RENDERER, "/", "m=Acme&n=Speaker&d=Renderer"));

            // The cache lists a typed device its config's filter allows, not one it filters out; a
            // listed device that goes off is dropped from the cache
            StandIns.start();
            StandIns.config.getConfig(SampleApplication.APP_ID).getJSONObject("screenDevices").getJSONObject("sony_bdp")
                    .put("filters", new JSONArray().put(new JSONObject().put("property", "modelName").put("matcher", "BDP-S6500")));
            TestHost.startActive();
            DiscoveryManager.getInstance().onBelsarioUIShown();
            SSDPServiceInstance filtered = (SSDPServiceInstance) describe(DIAL, "127.0.0.2", "/other", "m=Sony&n=BDP-S1&d=Blu-ray");
            SSDPServiceInstance bdp = (SSDPServiceInstance) describe(DIAL, "127.0.0.3", "/bdp", "m=Sony&n=BDP-S6500&d=Blu-ray");
            filtered.setOn();
            bdp.setOn();
            ServiceDiscoveryQueue.updateService(filtered);
            ServiceDiscoveryQueue.updateService(bdp);
            TvTypesTest.discovered(DeviceType.SONY_BDP);
            // handled before the listed one: found and typed, but given no controller and not listed
            assertEquals(DeviceType.SONY_BDP, found("127.0.0.2").getDeviceType());
            assertNull(found("127.0.0.2").mDeviceController);
            assertEquals(1, DeviceCache.getInstance().getAllowedDeviceCount());

            gone.add("/bdp");
            TestHost.waitForInTime("Blu-ray player dropped", () -> 0 == DeviceCache.getInstance().getAllowedDeviceCount());
            assertNull(found("127.0.0.3"));
            assertFalse(DeviceCache.getInstance().mFoundServices.containsKey(bdp.mBelsarioUniqueID));
        } finally {
            server.stop(0);
        }
    }

    /** Sends the message to the socket's port and returns what the socket makes of it. */
    private static SSDPServiceInstance receive(SSDPSocket socket, DatagramSocket tv, String message) throws Exception {
        byte[] data = message.getBytes("UTF-8");
        tv.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), SSDPSocket.sPort));
        return socket.multicastRecv();
    }

    private DeviceType type(String searchTarget, String path, String query) {
        Object described = describe(searchTarget, "127.0.0.1", path, query);
        assertTrue("no description: " + described, described instanceof SSDPServiceInstance);
        return ((SSDPServiceInstance) described).inferDeviceType();
    }

    /** The service completed from its description as discovery does, or the error. */
    private Object describe(String searchTarget, String ip, String path, String query) {
        String url = base + path + "?" + query;
        SSDPServiceInstance service = new SSDPServiceInstance(searchTarget, ip, "Test/1.0", "uuid:" + ip + path + query, url);
        AtomicReference<Object> outcome = new AtomicReference<>();
        new SSDPController().cmdGetServiceInfo(url, service, new ICommandCallback<SSDPServiceInstance>() {
            @Override
            public void onSuccess(SSDPServiceInstance result) {
                outcome.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                outcome.set(error);
            }
        });
        TestHost.waitFor("description of " + query, () -> null != outcome.get());
        return outcome.get();
    }

    private static DeviceInstance found(String ip) {
        for (DeviceInstance device : DeviceCache.getInstance().getFoundDeviceList()) {
            if (ip.equals(device.mInternalIP)) {
                return device;
            }
        }
        return null;
    }

    private static String description(String query) throws java.io.UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>");
        String[][] tags = {{"m", "manufacturer"}, {"n", "modelName"}, {"x", "modelNumber"}, {"d", "modelDescription"}};
        for (String[] tag : tags) {
            if (fields.containsKey(tag[0])) {
                xml.append('<').append(tag[1]).append('>').append(fields.get(tag[0])).append("</").append(tag[1]).append('>');
            }
        }
        return xml.append("<friendlyName>Test TV</friendlyName><UDN>uuid:").append(query.hashCode()).append("</UDN></device></root>").toString();
    }
}
