package tv.belsario.model.controllers.services.power.wol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * Wakes a device with a Wake-on-LAN magic packet (6 x 0xFF, then the device's MAC 16 times) sent
 * over UDP. Only devices with a known MAC address can be woken.
 */
public class WakeOnLanController {

    private static final String LOG_TAG = WakeOnLanController.class.getSimpleName();

    /**
     * Where the packet goes: the LAN broadcast address and the discard port by default. The
     * system properties belsario.wol.address / belsario.wol.port point it elsewhere (e.g. tests).
     */
    public static String sBroadcastAddress = System.getProperty("belsario.wol.address", "255.255.255.255");
    public static int sPort = Integer.getInteger("belsario.wol.port", 9);

    public boolean canPowerOn(DeviceInstance device) {
        return null != getMACBytes(device.mMacAddress);
    }

    /**
     * Sends one magic packet. Blocks on the socket, so it must not run on the UI thread.
     */
    public boolean cmdPowerOn(DeviceInstance device) {
        byte[] mac = getMACBytes(device.mMacAddress);
        if (null == mac) {
            return false;
        }

        byte[] packet = new byte[6 + 16 * mac.length];
        Arrays.fill(packet, 0, 6, (byte) 0xff);
        for (int i = 6; i < packet.length; i += mac.length) {
            System.arraycopy(mac, 0, packet, i, mac.length);
        }

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(sBroadcastAddress), sPort));
            Logger.v(LOG_TAG, "Sent magic packet for MAC " + device.mMacAddress);
            return true;
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Failed to send magic packet: " + e);
            return false;
        }
    }

    /**
     * "aa:bb:cc:dd:ee:ff", "aa-bb-..." or "aabbccddeeff" give six bytes; anything else null.
     */
    private static byte[] getMACBytes(String macAddress) {
        if (null == macAddress) {
            return null;
        }
        String hex = macAddress.replaceAll("[:.\\-]", "");
        if (!hex.matches("[0-9a-fA-F]{12}")) {
            return null;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
