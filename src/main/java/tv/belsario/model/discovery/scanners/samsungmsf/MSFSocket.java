/*
 * Wraps the UDP socket used for MSF discovery. init binds the socket and joins the group, send
 * transmits a fixed discover message, and recv blocks for one datagram and parses an alive reply
 * into an MSFServiceInstance. send and recv call init themselves until it has succeeded, so
 * callers may skip it. Receives time out after 500 ms, which lets a receive loop check its own
 * stop flags. A message that is not an alive reply, or is not valid JSON, yields null.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Logger;

/**
 * Class that encapsulates a multicast socket to MSF
 */
public class MSFSocket {
    public static final String LOG_TAG = MSFSocket.class.getSimpleName();

    public static final String MSF_ADDR = "224.0.0.7";
    public static final int MSF_PORT = 8001;

    /**
     * The standard MSF group and port by default. Tests point them at a stand-in (e.g. 127.0.0.1);
     * a non-multicast address is not joined and is sent to from a free local port.
     */
    public static String sAddress = MSF_ADDR;
    /**
     * Both values are read at init. A multicast address makes the socket bind to sPort and join
     * the group; any other address binds a free local port and joins nothing.
     */
    public static int sPort = MSF_PORT;

    public static final String TYPE = "type";
    public static final String SID = "sid";

    private MulticastSocket mMulticastSocket;
    private InetAddress mMulticastMSFAddress;
    private InetSocketAddress mMulticastGroup;

    /**
     * Set only after init completes, so a failed init is retried by the next send or recv.
     */
    private boolean mInitialized = false;

    // Constructor
    public MSFSocket() { }

    public void init() throws IOException {

        // Create socket to MSF multicast address
        try {
            mMulticastMSFAddress = InetAddress.getByName(sAddress);
            mMulticastGroup = new InetSocketAddress(sAddress, sPort);

            // Port 0 asks the system for any free port, which is enough when the socket only sends
            // to a unicast address and reads its replies.
            mMulticastSocket = new MulticastSocket(mMulticastMSFAddress.isMulticastAddress() ? sPort : 0);
            mMulticastSocket.setSoTimeout(500);

            if (mMulticastMSFAddress.isMulticastAddress()) {
                mMulticastSocket.joinGroup(mMulticastMSFAddress);
            }

            mInitialized = true;
        } catch (IOException e) {
            // The half-built socket is closed so a later init starts clean, and the exception is
            // still passed to the caller.
            if (null != mMulticastSocket) {
                mMulticastSocket.close();
                mMulticastSocket = null;
            }
            Logger.w(LOG_TAG, "Could not create MSF client socket. " + e.toString());
            throw e;
        }
    }

    public void send() throws IOException {

        if (!mInitialized)
            init();

        try {
            // This the content of the MSF search packet
            String discoverMessage = "{\"type\":\"discover\"}";
            // The character count is used as the length, which equals the byte count because the
            // message is plain ASCII.
            DatagramPacket packet = new DatagramPacket(discoverMessage.getBytes(), discoverMessage.length(),
                    mMulticastGroup);

            mMulticastSocket.send(packet);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not send MSF discovery request " + e.toString());
            throw e;
        }
    }

    public MSFServiceInstance recv() throws IOException
    {
        if (!mInitialized)
            init();

        // A datagram longer than 4096 bytes is truncated, and the JSON parse of the truncated text
        // then fails.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        mMulticastSocket.receive(packet);

        // Only the bytes actually received are decoded, using the platform default charset.
        String data = new String(packet.getData(), 0, packet.getLength());
        return processData(data);
    }

    private MSFServiceInstance processData(String msg)
    {
        String serverURL = "";

        try {
            JSONObject jo = new JSONObject(msg);

            if (null == jo) {
                return null;
            }

            // The multicast response should contain a 'type' field
            if (!jo.has(TYPE)) {
                return null;
            }

            String type = jo.getString(TYPE);

            // MSF Server sends or responds with an 'alive' message - so ignore other msgs
            if (type.equalsIgnoreCase("discover"))
                return null;

            if (!type.equalsIgnoreCase("alive"))
                return null;

            Logger.v(LOG_TAG, "Received alive message =" + jo.toString());

            // The service URL comes from data.v2.uri; it stays an empty string if any level is
            // missing.
            if(jo.has("data")) {
                JSONObject data = jo.getJSONObject("data");
                if(data.has("v2")) {
                    JSONObject v2 = data.getJSONObject("v2");
                    if(v2.has("uri")) {
                        serverURL = v2.getString("uri");
                    }
                }
            }

            String sid = jo.optString(SID);
            // Without a SID the URL serves as the id, and if both are missing the id is an empty
            // string.
            if(null == sid || sid.isEmpty()){
                Logger.w(LOG_TAG, "SID is invalid, setting service ID to service url");
                sid = serverURL;
            }

            Uri uri = Uri.parse(serverURL);

            String ip = uri.getHost();

            MSFServiceInstance si = new MSFServiceInstance(sid, ip, serverURL);

            return si;

        } catch (JSONException je) {
            Logger.w(LOG_TAG, "JSONException " + Log.getStackTraceString(je));
        }
        return null;
    }

    public void close()
    {
        // Does nothing if no socket was ever created, for example after init failed.
        if (null == mMulticastSocket)
            return;

        try {
            // A failure to leave the group is only logged, so the socket is still closed
            // afterwards.
            mMulticastSocket.leaveGroup(mMulticastMSFAddress);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "IOException " + e.toString());
        }

        mMulticastSocket.close();
    }
}
