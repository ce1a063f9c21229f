/*
 * Stand-in for Amazon's WhisperPlay (Fling SDK) install discovery, which no package registry
 * serves. It has only the members FireTVController calls. No Fire TV install service can be found
 * here, so start() reports a discovery failure at once, and stop() has no discovery to end.
 */
package com.amazon.whisperplay.install;

import android.content.Context;

public class InstallDiscoveryController {

    public interface IInstallDiscoveryListener {
        void installServiceDiscovered(RemoteInstallService remoteInstallService);

        void installServiceLost(RemoteInstallService remoteInstallService);

        void discoveryFailure();
    }

    public InstallDiscoveryController(Context context) {
    }

    public void start(IInstallDiscoveryListener listener) {
        listener.discoveryFailure();
    }

    public void stop() {
    }
}
