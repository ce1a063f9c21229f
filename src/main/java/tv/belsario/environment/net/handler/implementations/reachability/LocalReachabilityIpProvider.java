package tv.belsario.environment.net.handler.implementations.reachability;

import androidx.annotation.Nullable;

/**
 * Gives the IP address of a device on the local network (e.g. a known TV) whose reachability
 * tells that the phone is on that network.
 */
public interface LocalReachabilityIpProvider {

    @Nullable
    String getInternalIp();
}
