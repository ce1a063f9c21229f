/*
 * Builds the sync client for a device by stacking wrapper extensions around a base client,
 * choosing the base and the stack from the controller type and from UI configuration. create sends
 * the Chromecast controller types to createGCWithExtensions, which picks a base from the
 * configured Chromecast sync type; every other type starts from a DefaultSyncClient. Four of the
 * five paths end in createSyncWithBase, while the GC-only path builds a shorter chain of its own.
 * Each wrapper takes the previous client, so the last one applied is the outermost object the
 * caller gets.
 */
package tv.belsario.model.controllers.services.sync.factory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.connection.ConnectionWithHelloExtension;
import tv.belsario.model.controllers.services.sync.extensions.filter.SyncFilterExtension;
import tv.belsario.model.controllers.services.sync.extensions.imageselector.SyncVideoImageSelectorExtension;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCDefaultClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCPositionPollerExtension;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCSyncHybridClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.cache.GuidImageUrlCache;
import tv.belsario.sdkutils.cache.IGuidImageUrlCache;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

public class SyncClientFactory {

    public static final String LOG_TAG = "SyncClientFactory";

    public static final int RECONNECTION_TIMEOUT = 6000;
    public static final int CONNECT_DEFAULT_TIMEOUT = 90000;
    public static final int CONNECT_LONG_TIMEOUT = 120000;
    public static final int CONNECT_VERY_LONG_TIMEOUT = 300000;

    private static final String LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL = "full_portrait_image_interstitial";

    /**
     * Only CHROMECAST and CHROMECAST_ASSIST take the Chromecast path; any other type gets the
     * default base with the full chain. controllerType must not be null, since equals is called on
     * it.
     */
    public static BaseSyncClient create(DeviceInstance device, DeviceControllerType controllerType) {

        //Ugh now this needs GC
        if (controllerType.equals(DeviceControllerType.CHROMECAST) ||
            controllerType.equals(DeviceControllerType.CHROMECAST_ASSIST)) {

            return createGCWithExtensions(device, controllerType);
        }

        //Everything else needs some combination of extensions
        else {
            // Always need this guy
            DefaultSyncClient baseClient = new DefaultSyncClient();
            return createSyncWithBase(baseClient, device, controllerType);
        }
    }

    /**
     * Third layer extension, CORE (Sync wrapper of above stack and adds a connection extension, filter extension, and stateful extension)
     */

    private static BaseSyncClient createSyncWithBase(BaseSyncClient client, DeviceInstance device, DeviceControllerType controllerType) {
        // **** Add in connection
        client = new ConnectionWithHelloExtension(client, controllerType.mConnectionTimeout);
        // **** Add in auto-sync filtering
        client = new SyncFilterExtension(client);
        // **** Add in video image selector

        if (LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL.equals(UiConfigManager.getInstance().getCardPlayerLayout())) {
            // The image selector layer is added only when the card player layout equals the
            // constant; because equals is called on the constant, a null layout just skips the
            // layer. It sits between the filter and the stateful wrapper.
            IGuidImageUrlCache guidImageUrlCache = GuidImageUrlCache.getInstance();

            client = new SyncVideoImageSelectorExtension(client, guidImageUrlCache);
        }

        // **** Add stateful wrapper
        client = new SyncStatefulExtension(client);

        // The chain from outside in is stateful, the optional image selector, filter, connection
        // with the controller type's timeout, then the base passed in.
        return client;
    }

    private static BaseSyncClient createGCWithExtensions(DeviceInstance device, DeviceControllerType controllerType) {

        LayoutsConfig.ChromecastSyncType type = UiConfigManager.getInstance().getChromecastSyncType();

        // The checks call equals on the enum constants, so a null or unmatched sync type fails all
        // three and falls through to the sync-only branch.
        if (LayoutsConfig.ChromecastSyncType.GOOGLECAST.equals(type)) {
            // GC ONLY

            Logger.v(LOG_TAG, "Using GC ONLY client for Chromecast");

            // The GC-only chain has no connection, filter or image selector layers; the stateful
            // wrapper is applied first and the position poller last, so the poller is outermost.
            BaseSyncClient defaultClient = new GCDefaultClient();

            // Wrap default client for stateful extension
            defaultClient = new SyncStatefulExtension(defaultClient);

            // Wrap default client to support position polling
            defaultClient = new GCPositionPollerExtension(defaultClient);

            return defaultClient;
        }
        else if (LayoutsConfig.ChromecastSyncType.GOOGLECAST_CUSTOM_CHANNEL.equals(type)) {
            // GC WITH CUSTOM CHANNEL

            Logger.v(LOG_TAG, "Using GC WITH CUSTOM CHANNEL client for Chromecast");

            GCCustomChannelClient baseGCWithCustomChannelClient = new GCCustomChannelClient();
            return createSyncWithBase(baseGCWithCustomChannelClient, device, controllerType);
        }
        else if (LayoutsConfig.ChromecastSyncType.HYBRID.equals(type)) {
            // SYNC + GC

            Logger.v(LOG_TAG, "Using HYBRID client for Chromecast");

            BaseSyncClient hybridClient = new GCSyncHybridClient();
            return createSyncWithBase(hybridClient, device, controllerType);
        }
        else  {
            // SYNC ONLY

            Logger.v(LOG_TAG, "Using SYNC ONLY for Chromecast");

            // This matches the non-Chromecast path in create, so a Chromecast set to sync-only
            // gets the same chain as any other device.
            BaseSyncClient defaultSyncClient = new DefaultSyncClient();
            return createSyncWithBase(defaultSyncClient, device, controllerType);
        }
    }

    /**
     * Source retention means this marker is dropped at compile time and has no effect at run time;
     * it declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectTimeout{}

}
