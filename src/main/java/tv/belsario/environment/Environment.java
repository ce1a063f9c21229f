package tv.belsario.environment;

import android.content.Context;

import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;

/**
 * The phone's environment as the SDK sees it: its network. init must run first.
 */
public class Environment {

    private static INetworkManager sNetworkManager;

    public static synchronized void init(Context context) {
        NetworkHandlerFactory.setApplicationContext(context.getApplicationContext());
        sNetworkManager = NetworkHandlerFactory.createNetworkManager();
    }

    public static synchronized INetworkManager getNetworkManager() {
        return sNetworkManager;
    }

    public static NetworkInfo getNetworkInfo() {
        return getNetworkManager().getNetworkInfo();
    }

    /**
     * @return true on a local network (false before init)
     */
    public static boolean isConnectedToLocalNetwork() {
        INetworkManager networkManager = getNetworkManager();
        return null != networkManager && networkManager.getNetworkInfo().isConnectedToLocalNetwork();
    }

    public static void addNetworkChangeCallback(INetworkManager.NetworkChangeCallback callback) {
        getNetworkManager().addNetworkChangeCallback(callback);
    }
}
