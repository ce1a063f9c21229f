package tv.belsario.model.discovery.scanners.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Locale;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;

/**
 * SSDP over UDP. M-SEARCH requests go to the SSDP group from a unicast socket, which then receives
 * the devices' replies; a socket joined to the group receives their NOTIFY announcements. Both
 * are parsed into SSDPServiceInstance. close() makes blocked receives throw.
 */
public class SSDPSocket {

    /**
     * The standard SSDP group and port by default. The system properties belsario.ssdp.address /
     * belsario.ssdp.port point discovery elsewhere (e.g. 127.0.0.1 in tests); a non-multicast
     * address is not joined, only listened on.
     */
    public static String sAddress = System.getProperty("belsario.ssdp.address", "239.255.255.250");
    public static int sPort = Integer.getInteger("belsario.ssdp.port", 1900);

    // Devices answer within MX seconds
    private static final int MX = 2;
    private static final int BUFFER_SIZE = 4096;

    private InetAddress mGroup;
    private MulticastSocket mMulticastSocket;
    private DatagramSocket mUnicastSocket;

    public void init() throws IOException {
        mGroup = InetAddress.getByName(sAddress);
        mUnicastSocket = new DatagramSocket();
        mMulticastSocket = new MulticastSocket(sPort);
        if (mGroup.isMulticastAddress()) {
            mMulticastSocket.joinGroup(mGroup);
        }
    }

    public void send(String searchTarget) throws IOException {
        String message = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + sAddress + ":" + sPort + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + MX + "\r\n"
                + "ST: " + searchTarget + "\r\n\r\n";
        byte[] data = message.getBytes("UTF-8");
        mUnicastSocket.send(new DatagramPacket(data, data.length, mGroup, sPort));
    }

    public SSDPServiceInstance multicastRecv() throws IOException {
        return receive(mMulticastSocket);
    }

    public SSDPServiceInstance unicastRecv() throws IOException {
        return receive(mUnicastSocket);
    }

    public void close() {
        if (null != mMulticastSocket) {
            mMulticastSocket.close();
        }
        if (null != mUnicastSocket) {
            mUnicastSocket.close();
        }
    }

    private SSDPServiceInstance receive(DatagramSocket socket) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8"), packet.getAddress().getHostAddress());
    }

    /**
     * A search reply (200 OK with ST) or an alive announcement (NOTIFY with NT) gives a service
     * instance, LOCATION "NONE" when it has none. Anything else (M-SEARCH requests, byebye) and
     * targets of no known service type give null.
     */
    private static SSDPServiceInstance parse(String message, String ip) {
        String[] lines = message.split("\r?\n");
        HashMap<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }

        String searchTarget;
        if (lines[0].toUpperCase(Locale.US).matches("HTTP/1\\.[01] 200.*")) {
            searchTarget = headers.get("ST");
        } else if (lines[0].toUpperCase(Locale.US).startsWith("NOTIFY") && "ssdp:alive".equalsIgnoreCase(headers.get("NTS"))) {
            searchTarget = headers.get("NT");
        } else {
            return null;
        }
        if (null == searchTarget) {
            return null;
        }

        SSDPServiceInstance serviceInstance = new SSDPServiceInstance(searchTarget, ip,
                valueOrDefault(headers.get("SERVER"), ServiceInstance.UNKNOWN),
                valueOrDefault(headers.get("USN"), ServiceInstance.UNKNOWN),
                valueOrDefault(headers.get("LOCATION"), "NONE"));
        return ServiceType.UNKNOWN == serviceInstance.mServiceType ? null : serviceInstance;
    }

    private static String valueOrDefault(String value, String defaultValue) {
        return (null == value || value.isEmpty()) ? defaultValue : value;
    }
}
