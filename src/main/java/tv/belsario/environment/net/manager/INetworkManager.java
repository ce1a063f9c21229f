package tv.belsario.environment.net.manager;

import androidx.annotation.NonNull;

import tv.belsario.environment.net.info.NetworkInfo;

/**
 * Follows the phone's network.
 */
public interface INetworkManager {

    /**
     * Told on the UI thread each time the network info changes.
     */
    interface NetworkChangeCallback {
        void onNetworkInfoChange(@NonNull NetworkInfo networkInfo);
    }

    @NonNull
    NetworkInfo getNetworkInfo();

    void addNetworkChangeCallback(NetworkChangeCallback callback);

    /**
     * @return how many times the phone joined a local network since the SDK started
     */
    int getWifiOnCount();

    /**
     * @return the ID of the current local network (the access point's BSSID), "" when unknown
     */
    String getDefaultNetworkId();
}
