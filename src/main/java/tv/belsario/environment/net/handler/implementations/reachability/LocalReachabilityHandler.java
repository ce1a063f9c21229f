package tv.belsario.environment.net.handler.implementations.reachability;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Pattern;

import tv.belsario.utils.Logger;

/**
 * Tells whether the local network is reachable: the device whose IP the provider gives answers.
 * Blocks up to a second; not for the UI thread.
 */
public class LocalReachabilityHandler {

    private static final String LOG_TAG = "LocalReachabilityHandler";
    private static final int TIMEOUT_MS = 1000;
    // Only IPv4 literals are tried, so no name is ever looked up
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final LocalReachabilityIpProvider mIpProvider;

    public LocalReachabilityHandler(LocalReachabilityIpProvider ipProvider) {
        mIpProvider = ipProvider;
    }

    public boolean isLocalNetworkReachable() {
        String ip = null != mIpProvider ? mIpProvider.getInternalIp() : null;
        if (null == ip || !IPV4.matcher(ip).matches()) {
            return false;
        }
        try {
            return InetAddress.getByName(ip).isReachable(TIMEOUT_MS);
        } catch (IOException e) {
            Logger.d(LOG_TAG, "Reachability check of " + ip + " failed: " + e);
            return false;
        }
    }
}
