package tv.belsario.environment.net.info;

import java.util.Locale;

/**
 * The phone's network at one moment. The session ID is new each time the phone joins a local
 * network (or moves to another access point) and names that stay in metrics.
 */
public class NetworkInfo {

    private final boolean mConnectedToLocalNetwork;
    private final String mSessionId;
    private final String mSsid;
    private final String mBssid;

    public NetworkInfo(boolean connectedToLocalNetwork, String sessionId, String ssid, String bssid) {
        mConnectedToLocalNetwork = connectedToLocalNetwork;
        mSessionId = sessionId;
        mSsid = ssid;
        mBssid = bssid;
    }

    /**
     * @return true on Wi-Fi or Ethernet, or on another network from which a known TV is reachable
     */
    public boolean isConnectedToLocalNetwork() {
        return mConnectedToLocalNetwork;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * @return the Wi-Fi network name, "" when unknown or not on Wi-Fi
     */
    public String getSsid() {
        return mSsid;
    }

    /**
     * @return the Wi-Fi access point's MAC address, "" when unknown or not on Wi-Fi
     */
    public String getBssid() {
        return mBssid;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[local=%b session=%s ssid=%s bssid=%s]",
                mConnectedToLocalNetwork, mSessionId, mSsid, mBssid);
    }
}
