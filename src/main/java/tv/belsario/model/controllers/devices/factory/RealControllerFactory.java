/*
 * Builds the production DeviceController for a device. It validates the instance and its config,
 * maps the device type to a DeviceControllerType, and constructs that type's controller class by
 * reflection. A type with no connection-extension class yields the bare controller. Otherwise the
 * controller gets a sync client and is wrapped in the type's connection extension, with an
 * AppDisconnectionExtension in between when the underlying sync client is DefaultSyncClient or
 * GCCustomChannelClient. The result is then optionally wrapped in an applet controller with its
 * own chain, and finally in a MetricsExtension. Failed validation and any exception during
 * construction are logged and return null.
 */
package tv.belsario.model.controllers.devices.factory;

import java.lang.reflect.Constructor;

import tv.belsario.config.api.ConfigHelper;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.TargetAppType;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.devices.extensions.connection.AppConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.disconnection.AppDisconnectionExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.MetricsExtension;
import tv.belsario.model.controllers.devices.proxy.AppletController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * This class is responsible for creating an instance of the DeviceController from a DeviceInstance,
 * wrapped in its connection, disconnection, applet and metrics extensions as configured.
 */
public class RealControllerFactory {

    private static final String LOG_TAG = RealControllerFactory.class.getSimpleName();

    /**
     * Callers usually get the outermost MetricsExtension, not the concrete controller class; the
     * bare controller comes back only when the type has no connection extension.
     */
    public static DeviceController create(DeviceInstance deviceInstance) {
        // Validate input
        if (null == deviceInstance) {
            Logger.e(LOG_TAG, "DeviceInstance is null!");
            return  null;
        }
        Logger.v(LOG_TAG, String.format("\n\nCreating new Controller for %s", deviceInstance.getDeviceType().getDeviceName()));

        if (null == deviceInstance.mServices) {
            Logger.e(LOG_TAG, "Services is null!");
            return null;
        }

        // A device rejected by config is logged only at verbose level, unlike the error-level
        // checks around it.
        if (! deviceInstance.isAllowedByConfig()) {
            Logger.v(LOG_TAG, "Device is not allowed: " + deviceInstance.mFriendlyName + ", not creating controller");
            return null;
        }

        // Get the config for this device
        ScreenDeviceConfig deviceAppConfig = deviceInstance.getDeviceType().getDeviceConfig();
        if (null == deviceAppConfig) {
            Logger.e(LOG_TAG, "Device app config is null for allowed device: " + deviceInstance.mFriendlyName);
            return null;
        }

        // Get the controller type
        DeviceControllerType type = DeviceTypeToControllerMapper.get(deviceInstance, deviceAppConfig);
        // The shown mapper never returns null, so UNKNOWN is the case that matters here: it means
        // the device type had no entry in the mapper's table.
        if (null == type) {
            Logger.wtf();
            return null;
        }

        if (type.equals(DeviceControllerType.UNKNOWN)) {
            Logger.wtf();
            return null;
        }

        // Create device controller
        try {
            // mClientClass must declare a constructor taking exactly a DeviceInstance.
            // setAccessible lets a non-public one be used. A missing one throws
            // NoSuchMethodException, which the catch turns into a null result.
            final Class deviceControllerClass = type.mClientClass;
            final Class appConnectionStrategyClass = type.mConnectionExtensionClass;

            // Create actual device controller
            Constructor c = deviceControllerClass.getDeclaredConstructor(DeviceInstance.class);
            c.setAccessible(true);
            DeviceController deviceController = (DeviceController) c.newInstance(deviceInstance);
            deviceController.setDeviceControllerType(type);
            // With no connection extension, the controller is returned without a sync client,
            // applet wrapper or metrics extension.
            if (null == appConnectionStrategyClass)
                return deviceController;

            // Add optional connection extension
            final Constructor cc = appConnectionStrategyClass.getDeclaredConstructor(DeviceController.class);
            cc.setAccessible(true);

            Logger.i(LOG_TAG, String.format("Creating DeviceController for DeviceInstance with type = %s", deviceInstance.getDeviceType().mDeviceName));
            Logger.v(LOG_TAG, String.format("Using deviceController = %s and appConnectionStrategy = %s", deviceControllerClass.getSimpleName(), appConnectionStrategyClass.getSimpleName()));

            // Add a SyncClient
            deviceController.mSyncVideoClient = SyncClientFactory.create(deviceInstance, type);

            Logger.d(LOG_TAG, "Dumping sync extensions ...");
            if (deviceController.getSyncVideoClient() instanceof BaseSyncClientExtension) {
                BaseSyncClientExtension.class.cast(deviceController.getSyncVideoClient()).logExtensionsStack();
            }

            // Add device-specific app extension
            BaseSyncClient syncVideoClientBase = deviceController.getSyncVideoClient();
            // If the sync client is an extension, getBaseClient unwraps it so the concrete client
            // class, not the extension, is what gets tested.
            if (syncVideoClientBase instanceof BaseSyncClientExtension) {
                syncVideoClientBase = BaseSyncClientExtension.class.cast(syncVideoClientBase).getBaseClient();
            }

            final DeviceClientExtension connectExtn;
            // With DefaultSyncClient or GCCustomChannelClient the chain is controller, then
            // AppDisconnectionExtension, then the connection extension. With any other client, the
            // connection extension wraps the controller directly.
            if (syncVideoClientBase instanceof DefaultSyncClient || syncVideoClientBase instanceof GCCustomChannelClient) {
                Logger.d(LOG_TAG, "[Adding APP Extension] DISCONNECTION extension for " + deviceInstance.getDeviceType().getDeviceName());
                AppDisconnectionExtension disconnectionExtension =
                        new AppDisconnectionExtension(deviceController);
                Logger.d(LOG_TAG, String.format("[Adding APP Extension] %s extension for %s", appConnectionStrategyClass.getSimpleName(), deviceInstance.getDeviceType().getDeviceName()));
                connectExtn = (DeviceClientExtension) cc.newInstance(disconnectionExtension);
            } else {
                Logger.d(LOG_TAG, String.format("[Adding APP Extension] %s extension for %s", appConnectionStrategyClass, deviceInstance.getDeviceType().getDeviceName()));
                connectExtn = (DeviceClientExtension) cc.newInstance(deviceController);
            }

            // Add applet device-specific app extension, if separate
            DeviceClientExtension finalExtn = connectExtn;
            // This is decided from the device type's config name, not from deviceAppConfig, which
            // is used only in the log line below.
            if (ConfigHelper.Companion.isTargetAppReceiverWithApplets(deviceInstance.getDeviceType().mConfigName)) {
                Logger.v(LOG_TAG, ">>> Target APP ID is " + (deviceAppConfig.mTargetAppType.equals(TargetAppType.RECEIVER_WITH_APPLETS) ? "RECEIVER_WITH_APPLETS" : "VGA!"));

                Logger.v(LOG_TAG, "Setting up appletDeviceClient with appConnectionStrategy = " + appConnectionStrategyClass.getSimpleName());

                // The applet controller wraps the whole main chain and gets its own, separately
                // created sync client. That client is unwrapped and tested the same way as above
                // to choose the applet chain's wrapping.
                DeviceController appletDeviceClient = new AppletController(connectExtn);
                appletDeviceClient.mSyncVideoClient = SyncClientFactory.create(deviceInstance, type);

                BaseSyncClient appletSyncClient = appletDeviceClient.getSyncVideoClient();
                if (appletSyncClient instanceof BaseSyncClientExtension) {
                    appletSyncClient = BaseSyncClientExtension.class.cast(appletSyncClient).getBaseClient();
                }

                if (appletSyncClient instanceof DefaultSyncClient || appletSyncClient instanceof GCCustomChannelClient) {
                    Logger.v(LOG_TAG, "[Adding VGA Extension] DISCONNECTION extension for VGA " + deviceInstance.getDeviceType().getDeviceName());
                    AppDisconnectionExtension disconnectionExtension =
                            new AppDisconnectionExtension(appletDeviceClient);
                    Logger.v(LOG_TAG, String.format(String.format("[Adding VGA Extension] %s extension for VGA %s", appConnectionStrategyClass.getSimpleName(), deviceInstance.getDeviceType().getDeviceName())));
                    finalExtn = (DeviceClientExtension) cc.newInstance(disconnectionExtension);
                } else {
                    Logger.v(LOG_TAG, String.format(String.format("[Adding VGA Extension] %s extension for VGA %s", appConnectionStrategyClass.getSimpleName(), deviceInstance.getDeviceType().getDeviceName())));
                    finalExtn = (DeviceClientExtension) cc.newInstance(appletDeviceClient);
                }

                // The cast requires the type's connection extension to be an
                // AppConnectionExtension on this path. Otherwise a ClassCastException reaches the
                // catch and the method returns null. The flag is set on the inner chain, not on
                // finalExtn.
                AppConnectionExtension.class.cast(connectExtn).setIsVTVExtension(true);
            }

            // Add metrics extension
            Logger.v(LOG_TAG, "[Adding Device Extension] METRICS extension for " + deviceInstance.getDeviceType().getDeviceName());
            // On the full path, metrics is always the outermost layer, so it wraps the applet
            // chain when one was built.
            MetricsExtension metricsExtension = new MetricsExtension(finalExtn);

            // Return to caller
            return metricsExtension;
        }
        catch (Exception e) {
            // Any reflection or construction failure, including a ClassCastException, is logged at
            // debug level and yields null.
            Logger.d(LOG_TAG, "No deviceController constructor found! " + e.toString() + " cause = " + e.getLocalizedMessage());
            return null;
        }
    }

}
