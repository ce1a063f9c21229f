/*
 * Feeds a fixed catalogue of fake services into ServiceDiscoveryQueue so discovery can run with no
 * devices on the network. startScan describes each test service with its TestControllerProperties
 * and passes it to addService, which drops any service whose deviceMapId is not whitelisted,
 * unless the whitelist is empty. enableDevices fills that whitelist, so it must be called before
 * startScan to narrow the output. addDevice skips the whitelist and lets the caller set the power
 * state. getInstance lazily creates one shared TEST scanner.
 */
package tv.belsario.model.discovery.scanners;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.TestControllerProperties;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.TestServiceInstance;

/**
 * TestScanner can be used to add test devices to discovery without real devices on the network
 *
 * Each deviceInstance can be represented by a unique Id
 */

public class TestScanner extends Scanner {

    /**
     * Device map ids act as whitelist keys for enableDevices and become the deviceMapId of the
     * emitted services. One id can cover several services: XBOX_NO_APP is used for both a
     * MEDIA_RENDERER and a DIAL service.
     */
    public static final String DEVICE_1 = "test_device_1_test";
    public static final String DEVICE_1_WITH_APPSTATUSDELAY = "test_device_1_test_with_appstatusdelay";
    public static final String DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY = "test_device1_test_appinstall_pairing_confirmappinstalldelay";
    public static final String DEVICE_2 = "test_device_2_test";
    public static final String DEVICE_3 = "test_device_3_test";
    public static final String XBOX_NO_APP = "test_xbox_one_no_app";
    public static final String FIRE_TV_NO_APP = "test_fire_tv_no_app";
    public static final String ROKU_NO_APP = "test_roku_no_app";
    public static final String LG_WEB_OS = "test_lg_webos";
    /**
     * Static Variables
     **/
    private static final String LOG_TAG = TestScanner.class.getSimpleName();
    //Singleton
    private static TestScanner instance;
    //List of whitelisted devices the test scanner is configured to emit
    private final List<String> whitelistedDevices = new ArrayList<>();

    /**
     * The constructor is public, so instances other than the one from getInstance can be built,
     * each with its own empty whitelist.
     */
    public TestScanner(ScannerType scannerType) {
        super(scannerType);
    }

    /**
     * Builds the shared scanner on the first call and returns that same object on every later
     * call.
     */
    public static TestScanner getInstance() {
        if (instance == null) {
            instance = new TestScanner(ScannerType.TEST);
        }

        return instance;
    }

    /**
     * Ids build up across calls, duplicates are kept, and the list only grows. Passing no ids adds
     * nothing, so every device is still emitted. Example: enableDevices(ROKU_NO_APP) lets both
     * Roku services (ECP and DIAL) through and blocks every other entry.
     */
    public void enableDevices(String... deviceIds) {
        whitelistedDevices.addAll(Arrays.asList(deviceIds));
    }

    /** Public References **/

    public void addDevice(DeviceType deviceType, ServiceType serviceType, String friendlyName, String deviceId, String ipAddress,
                          @DeviceId String deviceMapId, TestControllerProperties controllerProperties, boolean isOn) {
        // Unlike addService, this path ignores the whitelist and sets on or off explicitly before
        // queueing the service.
        TestServiceInstance service = new TestServiceInstance(deviceType, serviceType, friendlyName, deviceId, ipAddress, deviceMapId, controllerProperties);
        if (isOn)
            service.setOn();
        else
            service.setOff();
        ServiceDiscoveryQueue.updateService(service);
    }

    /**
     * Each entry is handed to addService directly from this method, so the whitelist decides which
     * entries reach ServiceDiscoveryQueue. Most entries copy mCanConfirmAppInstall from the
     * DeviceControllerType that matches their device type.
     */
    @Override
    public void startScan() {
        // All whitelisted devices are eligible for the active scanner
        addService(DeviceType.TEST_DEVICE, ServiceType.TEST, "Device 1",
                "test_device_1", "test_ip_1", DEVICE_1, new TestControllerProperties.Builder().setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall).build());
        addService(DeviceType.TEST_DEVICE, ServiceType.TEST, "Device 1",
                "test_device_1", "test_ip_1", TestScanner.DEVICE_1, new TestControllerProperties.Builder().setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall).build());
        // Differs from the Device 1 entries only in its deviceId, its map id and an app status
        // delay of 1000.
        addService(DeviceType.TEST_DEVICE, ServiceType.TEST, "Device 1",
                "test_device_1_with_appStatusDelay", "test_ip_1", DEVICE_1_WITH_APPSTATUSDELAY, new TestControllerProperties.Builder().setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall).setAppStatusDelay(1000l).build());
        // The Chromecast test device takes its confirm-install flag from CHROMECAST, not from its
        // own device type. It uses one string as both deviceId and map id.
        addService(DeviceType.TEST_DEVICE_WITH_CHROMECAST, ServiceType.TEST, "Test Chromecast Device",
                "test_device_with_chromecast_with_googlecast_client", "test_ip_for_chromecast", "test_device_with_chromecast_with_googlecast_client",
                new TestControllerProperties.Builder().setCanConfirmAppInstall(DeviceControllerType.CHROMECAST.mCanConfirmAppInstall).build());
        // Combines a failing pairing check, an uninstalled app and a confirm-install delay of
        // 1500. Its map id equals DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY, so that
        // constant whitelists it.
        addService(DeviceType.TEST_DEVICE_PAIRING, ServiceType.TEST, "TEST DEVICE PAIRING",
                "test_device1_appinstall_pairing_confirmappinstalldelay", "test_device1_pairing_ip",
                "test_device1_test_appinstall_pairing_confirmappinstalldelay", new TestControllerProperties.Builder()
                        .setAppStatusInstalled(false)
                        .setCheckPairingShouldSucceed(false)
                        .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE_PAIRING.mCanConfirmAppInstall)
                        .setConfirmAppInstallDelay(1500L)
                        .build());
        addService(DeviceType.TEST_DEVICE, ServiceType.TEST, "Device 2",
                "test_device_2", "test_ip_2", DEVICE_2, new TestControllerProperties.Builder().setAppStatusInstalled(true).setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall).build());
        addService(DeviceType.TEST_DEVICE, ServiceType.TEST, "Device 3",
                "test_device_3", "test_ip_3", DEVICE_3, new TestControllerProperties.Builder().setAppStatusInstalled(false).setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall).build());
        // Devices 4 and 5 use literal map ids with no matching constant, so they can be
        // whitelisted only by passing those exact strings.
        addService(DeviceType.TEST_DEVICE_WITH_NO_APP_INSTALL, ServiceType.TEST, "Device 4",
                "test_device_4", "test_ip_4", "test_device_4_test", new TestControllerProperties.Builder()
                        .setAppStatusInstalled(false)
                        .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE_WITH_NO_APP_INSTALL.mCanConfirmAppInstall)
                        .build());
        addService(DeviceType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL, ServiceType.TEST, "Device 5",
                "test_device_5", "test_ip_5", "test_device_5_test", new TestControllerProperties.Builder()
                        .setCheckPairingShouldSucceed(false)
                        .setAppStatusInstalled(false)
                        .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL.mCanConfirmAppInstall)
                        .build());
        // Both Xbox services share deviceId, address and map id and differ only in service type,
        // so they always pass or fail the whitelist together.
        addService(DeviceType.XBOX_ONE, ServiceType.MEDIA_RENDERER, "XBOX ONE w/o app",
                "test_xbox_one_no_app_dial", "test_xbox_one_no_app_ip", XBOX_NO_APP, new TestControllerProperties.Builder().setAppStatusInstalled(false).setCanConfirmAppInstall(DeviceControllerType.XBOX_ONE.mCanConfirmAppInstall).build());
        addService(DeviceType.XBOX_ONE, ServiceType.DIAL, "XBOX ONE w/o app",
                "test_xbox_one_no_app_dial", "test_xbox_one_no_app_ip", XBOX_NO_APP, new TestControllerProperties.Builder().setAppStatusInstalled(false).setCanConfirmAppInstall(DeviceControllerType.XBOX_ONE.mCanConfirmAppInstall).build());
        addService(DeviceType.FIRETV, ServiceType.DIAL, "Fire TV w/o app",
                "test_fire_tv_no_app_dial", "test_fire_tv_no_app_ip", FIRE_TV_NO_APP, new TestControllerProperties.Builder().setAppStatusInstalled(false).setCanConfirmAppInstall(DeviceControllerType.FIRETV.mCanConfirmAppInstall).build());
        // This ECP Roku entry passes null controller properties; it is the only entry without
        // them.
        addService(DeviceType.ROKU, ServiceType.ECP, "Roku w/o app",
                "test_roku_no_app_ecp", "test_roku_no_app_ip", ROKU_NO_APP, null);
        addService(DeviceType.ROKU, ServiceType.DIAL, "Roku w/o app",
                "test_roku_no_app_dial", "test_roku_no_app_ip", ROKU_NO_APP, new TestControllerProperties.Builder().setAppStatusInstalled(false).setCanConfirmAppInstall(DeviceControllerType.ROKU.mCanConfirmAppInstall).build());
        // The Samsung map id has no constant, so whitelisting it needs the literal string.
        addService(DeviceType.SAMSUNGTV_TIZEN, ServiceType.SAMSUNG_MSF, "Samsung Tizen w/o app",
                "test_samsung_tizen_no_app_msf", "test_samsung_tizen_no_app_ip", "test_samsung_tizen_no_app", new TestControllerProperties.Builder().setAppStatusInstalled(false).setCanConfirmAppInstall(DeviceControllerType.SAMSUNGTV_TIZEN.mCanConfirmAppInstall).build());
        addService(DeviceType.LG_WEBOS, ServiceType.LG_WEBOS, "LG WebOS",
                "test_lg_webos", "test_lg_webos_ip", LG_WEB_OS, new TestControllerProperties.Builder().setCheckPairingShouldSucceed(false).setCanConfirmAppInstall(DeviceControllerType.LG_WEBOS.mCanConfirmAppInstall).build());
    }

    @Override
    public void startPassiveScan() {
        // No op for now
    }

    /**
     * Builds a fresh TestServiceInstance on each call. Unlike addDevice, it never calls setOn or
     * setOff, so the power state is whatever TestServiceInstance starts with.
     */
    private void addService(DeviceType deviceType, ServiceType serviceType, String friendlyName,
                            String deviceId, String ipAddress, @DeviceId String deviceMapId, TestControllerProperties controllerProperties) {
        // An empty whitelist emits every device; otherwise only whitelisted devices are emitted.
        if (whitelistedDevices.isEmpty() || whitelistedDevices.contains(deviceMapId)) {
            TestServiceInstance service = new TestServiceInstance(deviceType, serviceType, friendlyName, deviceId, ipAddress, deviceMapId, controllerProperties);
            ServiceDiscoveryQueue.updateService(service);
        }
    }

    @Override
    public void stopScan() {
        // No op for now
    }


    /**
     * Custom annotation to define and limit unique device identifiers concerning the TestScanner.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceId {
    }

}
