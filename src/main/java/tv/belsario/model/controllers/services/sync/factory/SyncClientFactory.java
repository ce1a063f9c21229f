/*
 * Builds the sync client for a device by picking a base client and wrapping it in a chain of
 * extensions, each constructed around the client built so far. Chromecast-type controllers choose
 * their base from the configured Chromecast sync type. Every path except the plain Google Cast one
 * goes through createSyncWithBase, which adds the hello connection, filtering, optional image
 * selection and state tracking, in that order. The timeout constants and the annotation are only
 * declared here.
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

    public static BaseSyncClient create(DeviceInstance deviceInstance, DeviceControllerType controllerType) {
        // Chromecast and the Cast-assist device pick their client from the configured sync type.
        // Every other controller type gets the default sync client with the full chain.
        if (controllerType.equals(DeviceControllerType.CHROMECAST) ||
            controllerType.equals(DeviceControllerType.VERIZON_STREAM_TV)) {
            // Both cast-type controllers share the configured-type branch, so they get identical
            // chains for the same configuration.
            return createGCWithExtensions(deviceInstance, controllerType);
        } else {
            // Non-cast controllers always use the default base with the full chain, whatever the
            // configured Chromecast sync type.
            DefaultSyncClient baseClient = new DefaultSyncClient();
            return createSyncWithBase(baseClient, deviceInstance, controllerType);
        }
    }

    private static BaseSyncClient createSyncWithBase(BaseSyncClient baseClient, DeviceInstance deviceInstance, DeviceControllerType controllerType) {
        // Wrapping order decides nesting: the first extension sits closest to the base client, and
        // the stateful extension, added last, is the outermost object returned to the caller.
        BaseSyncClient client = baseClient;

        // Each extension wraps the client built so far

        // Connection
        // Connect with sync protocol hello message exchanges
        client = new ConnectionWithHelloExtension(client, controllerType.mConnectionTimeout);

        // Sync filter
        client = new SyncFilterExtension(client);

        // Image selector, only for the full portrait image interstitial layout
        if (LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL.equals(UiConfigManager.getInstance().getCardPlayerLayout())) {
            // The layout check calls equals on the constant, so a null layout from the config
            // skips this extension.
            IGuidImageUrlCache guidImageUrlCache = GuidImageUrlCache.getInstance();
            client = new SyncVideoImageSelectorExtension(client, guidImageUrlCache);
        }

        // Stateful
        // Maintains state updates for the internal player status
        client = new SyncStatefulExtension(client);

        return client;
    }

    private static BaseSyncClient createGCWithExtensions(DeviceInstance deviceInstance, DeviceControllerType controllerType) {
        // Enum values are compared by calling equals on the constant, so a null or unlisted sync
        // type falls through to the plain sync client in the last branch.
        LayoutsConfig.ChromecastSyncType chromecastSyncType = UiConfigManager.getInstance().getChromecastSyncType();

        if (LayoutsConfig.ChromecastSyncType.GOOGLECAST.equals(chromecastSyncType)) {
            Logger.v(LOG_TAG, "Using GC ONLY client for Chromecast");
            // GC only
            BaseSyncClient beeLiteClient = new GCDefaultClient();

            // Stateful
            // Maintains state updates for the internal player status
            beeLiteClient = new SyncStatefulExtension(beeLiteClient);

            // Extend with position polling for GC
            beeLiteClient = new GCPositionPollerExtension(beeLiteClient);

            // This chain skips the hello handshake and filtering; state tracking is the inner
            // layer here, and the position poller wraps it as the outermost layer.
            return beeLiteClient;

        } else if (LayoutsConfig.ChromecastSyncType.GOOGLECAST_CUSTOM_CHANNEL.equals(chromecastSyncType)) {
            Logger.v(LOG_TAG, "Using GC WITH CUSTOM CHANNEL client for Chromecast");

            // GC with custom channel
            BaseSyncClient baseGCWithCustomChannelClient = new GCCustomChannelClient();

            // Custom-channel and hybrid clients get the same full extension chain as the default
            // client and differ only in the base.
            return createSyncWithBase(baseGCWithCustomChannelClient, deviceInstance, controllerType);

        } else if (LayoutsConfig.ChromecastSyncType.HYBRID.equals(chromecastSyncType)) {
            Logger.v(LOG_TAG, "Using HYBRID client for Chromecast");
            // GC and sync hybrid
            BaseSyncClient hybridClient = new GCSyncHybridClient();

            return createSyncWithBase(hybridClient, deviceInstance, controllerType);

        } else {
            Logger.v(LOG_TAG, "Using SYNC ONLY for Chromecast");

            // Augmented sync client with extensions
            BaseSyncClient baseClient = new DefaultSyncClient();

            return createSyncWithBase(baseClient, deviceInstance, controllerType);
        }
    }

    /**
     * Source retention means the annotation is dropped at compile time and serves only as a marker
     * in source; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectTimeout {
    }
}
