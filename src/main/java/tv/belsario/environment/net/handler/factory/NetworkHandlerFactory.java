package tv.belsario.environment.net.handler.factory;

import android.content.Context;

import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityHandler;
import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityIpProvider;
import tv.belsario.environment.net.manager.AndroidNetworkManager;
import tv.belsario.environment.net.manager.INetworkManager;

/**
 * Makes the network manager and its handlers from the settings given before Environment.init.
 */
public class NetworkHandlerFactory {

    private static Context sApplicationContext;
    private static LocalReachabilityIpProvider sLocalReachabilityIpProvider;

    public static synchronized void setApplicationContext(Context applicationContext) {
        sApplicationContext = applicationContext;
    }

    public static synchronized void setLocalReachabilityIPProvider(LocalReachabilityIpProvider ipProvider) {
        sLocalReachabilityIpProvider = ipProvider;
    }

    public static synchronized INetworkManager createNetworkManager() {
        return new AndroidNetworkManager(sApplicationContext, new LocalReachabilityHandler(sLocalReachabilityIpProvider));
    }
}
