package tv.belsario.environment.net.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityHandler;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Network manager over Android's ConnectivityManager (network callbacks) and WifiManager (SSID,
 * BSSID). Wi-Fi and Ethernet are local networks; on any other connected network the reachability
 * handler decides (a known TV answers).
 */
public class AndroidNetworkManager implements INetworkManager {

    private static final String LOG_TAG = "AndroidNetworkManager";

    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;
    private final LocalReachabilityHandler mReachabilityHandler;
    private final CopyOnWriteArraySet<NetworkChangeCallback> mCallbacks = new CopyOnWriteArraySet<>();

    private NetworkInfo mNetworkInfo;
    private int mWifiOnCount = 0;

    public AndroidNetworkManager(Context context, LocalReachabilityHandler reachabilityHandler) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mReachabilityHandler = reachabilityHandler;

        // No reachability check here: this may run on the UI thread
        mNetworkInfo = readNetworkInfo(null, false);
        if (mNetworkInfo.isConnectedToLocalNetwork()) {
            mWifiOnCount = 1;
        }

        mConnectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        update();
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        update();
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        update();
                    }
                });
    }

    @NonNull
    @Override
    public synchronized NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }

    @Override
    public void addNetworkChangeCallback(NetworkChangeCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public synchronized int getWifiOnCount() {
        return mWifiOnCount;
    }

    @Override
    public synchronized String getDefaultNetworkId() {
        return mNetworkInfo.getBssid();
    }

    /**
     * Reads the network again and tells the callbacks when it changed.
     */
    private void update() {
        final NetworkInfo networkInfo;
        NetworkInfo newInfo = readNetworkInfo(getNetworkInfo(), true);
        synchronized (this) {
            if (newInfo.isConnectedToLocalNetwork() == mNetworkInfo.isConnectedToLocalNetwork() &&
                    newInfo.getSsid().equals(mNetworkInfo.getSsid()) &&
                    newInfo.getBssid().equals(mNetworkInfo.getBssid())) {
                return;
            }
            if (newInfo.isConnectedToLocalNetwork() && !mNetworkInfo.isConnectedToLocalNetwork()) {
                mWifiOnCount++;
            }
            mNetworkInfo = newInfo;
            networkInfo = newInfo;
        }

        Logger.d(LOG_TAG, "Network changed: " + networkInfo);
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (NetworkChangeCallback callback : mCallbacks) {
                    callback.onNetworkInfoChange(networkInfo);
                }
            }
        });
    }

    /**
     * @param previous the current info, whose session ID stays while on the same local network
     */
    @SuppressWarnings("deprecation")
    private NetworkInfo readNetworkInfo(NetworkInfo previous, boolean checkReachability) {
        android.net.NetworkInfo active = mConnectivityManager.getActiveNetworkInfo();
        boolean connected = null != active && active.isConnected();
        boolean wifi = connected && active.getType() == ConnectivityManager.TYPE_WIFI;
        boolean local = wifi || (connected && active.getType() == ConnectivityManager.TYPE_ETHERNET);
        if (connected && !local && checkReachability) {
            local = mReachabilityHandler.isLocalNetworkReachable();
        }

        String ssid = "";
        String bssid = "";
        if (wifi && null != mWifiManager) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                ssid = null != wifiInfo.getSSID() && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())
                        ? wifiInfo.getSSID().replaceAll("^\"|\"$", "") : "";
                bssid = null != wifiInfo.getBSSID() ? wifiInfo.getBSSID() : "";
            }
        }

        String sessionId = "";
        if (local) {
            sessionId = null != previous && previous.isConnectedToLocalNetwork() && bssid.equals(previous.getBssid())
                    ? previous.getSessionId() : UUID.randomUUID().toString();
        }
        return new NetworkInfo(local, sessionId, ssid, bssid);
    }
}
