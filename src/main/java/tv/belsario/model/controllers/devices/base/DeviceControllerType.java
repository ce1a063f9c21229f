/*
 * Lists each supported device family with its capability flags, the controller class to
 * instantiate, the connection extension class and the connect timeout. Every constant passes
 * eleven positional values to the constructor, which copies them into the public fields in the
 * same order, so the position of a true or false decides which capability it sets. Several
 * constants pass Class.class for both classes, and three test constants pass null as the
 * extension. isGoogleCastController compares the controller class exactly.
 */
package tv.belsario.model.controllers.devices.base;

import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;

/**
 * Worked reading of ROKU: it is a screen device with no pairing and zero pairing digits. It
 * requires the app, can launch the app store and can confirm the install. It supports closed
 * captions but not volume control, and it uses RokuController, SyncLaunchConnectionExtension and
 * the default timeout.
 */
public enum DeviceControllerType {

    // Android
    ANDROID( false, false, 0, false, false, false, false, false, Class.class, Class.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // Special
    UNKNOWN ( true, false, 0, false, false, false, false, false, Class.class, Class.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),
    BAD_DEVICE( true, false, 0, false, false, false, false, false, Class.class, Class.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),
    /**
     * The first of three test constants that pass null, not Class.class, as the connection
     * extension, so code reading mConnectionExtensionClass sees null for them.
     */
    TEST_DEVICE( true, false, 3, true, true, true, false, false, tv.belsario.model.controllers.devices.implementations.TestAppController.class, null, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT),
    /**
     * Same as TEST_DEVICE, except that the app store cannot be launched and the install cannot be
     * confirmed.
     */
    TEST_DEVICE_WITH_NO_APP_INSTALL( true, false, 3, true, false, false, false, false, tv.belsario.model.controllers.devices.implementations.TestAppController.class, null, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT),
    /**
     * Adds three-digit pairing to a setup that can launch the app store but cannot confirm the
     * install.
     */
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL( true, true, 3, true, true, false, false, false, tv.belsario.model.controllers.devices.implementations.TestAppController.class, null, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT),
    /**
     * The only test constant with a connection extension class, the same one most real families
     * use.
     */
    TEST_DEVICE_PAIRING( true, true, 3, true, true, true, false, false, tv.belsario.model.controllers.devices.implementations.TestAppController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT),
    WAN_DEVICE( true, false, 0, false, false, false, false, false, Class.class, Class.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),
    WIFI_DEVICE( true, false, 0, false, false, false, false, false, Class.class, Class.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // Apple TV
    APPLETV( true, false, 0, true, false, false, true, false, Class.class, Class.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // Roku
    ROKU( true, false, 0, true, true, true, true, false, tv.belsario.model.controllers.devices.implementations.RokuController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // FireTV
    FIRETV( true, false, 0, true, true, false, true, false, tv.belsario.model.controllers.devices.implementations.FireTVController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT),

    // Chromecast
    CHROMECAST( true, false, 0, false, false, false, true, true, tv.belsario.model.controllers.devices.implementations.GoogleCastController.class, tv.belsario.model.controllers.devices.extensions.connection.LaunchSyncConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),
    /**
     * Uses GoogleCastAssistController with the same extension as CHROMECAST, but requires the app
     * and can launch the app store. mCanConfirmAppInstall is false, and isGoogleCastController
     * returns false here because its class comparison is exact.
     */
    VERIZON_STREAM_TV( true, false, 0, true, true, false, true, true, tv.belsario.model.controllers.devices.implementations.GoogleCastAssistController.class, tv.belsario.model.controllers.devices.extensions.connection.LaunchSyncConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // LG NetCast
    LG_NETCAST( true, true, 6, true, true, true, true, false, tv.belsario.model.controllers.devices.implementations.LGNetcastController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // LG WebOS
    LG_WEBOS( true, true, 3, false, false, false, true, false, tv.belsario.model.controllers.devices.implementations.LGWebOSCloudAppController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),
    /**
     * No DeviceType maps to this constant in the table. DeviceTypeToControllerMapper returns it
     * only when an LG_WEBOS device's config has the app type "full".
     */
    LG_WEBOS__FULL_APP( true, true, 3, true, true, false, true, false, tv.belsario.model.controllers.devices.implementations.LGWebOSInstalledAppController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // Vizio
    VIZIO_SMARTCAST( true, true, 4, false, false, false, true, false, tv.belsario.model.controllers.devices.implementations.VizioSmartcastController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),
    VIZIO( true, false, 0, false, false, false, true, false, tv.belsario.model.controllers.devices.implementations.VizioController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT),

    // Sony TV
    SONYTV_2014( true, true, 4, false, false, false, true, false, tv.belsario.model.controllers.devices.implementations.SonyScalarController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_LONG_TIMEOUT ),

    // Sony BDP
    SONY_BDP( true, false, 0, false, false, false, true, false, tv.belsario.model.controllers.devices.implementations.SonyBDPController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_LONG_TIMEOUT ),

    // Samsung Smart
    SAMSUNGTV_SMART( true, false, 0, true, true, false, true, false, tv.belsario.model.controllers.devices.implementations.SamsungTizenInstalledAppController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // Samsung Tizen
    SAMSUNGTV_TIZEN( true, false, 0, true, true, false, true, false, tv.belsario.model.controllers.devices.implementations.SamsungTizenInstalledAppController.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT ),

    // Xbox One
    XBOX_ONE( true, false, 0, true, false, false, true, false, tv.belsario.model.controllers.devices.implementations.XboxOneControllerV2.class, tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension.class, SyncClientFactory.CONNECT_DEFAULT_TIMEOUT );

    /**
     * The eight flag fields are final and fixed per constant.
     */
    public final boolean mIsScreenDevice;
    public final boolean mPairingRequired;
    /**
     * The table uses the values 0, 3, 4 and 6. TEST_DEVICE carries 3 even though mPairingRequired
     * is false.
     */
    public final int mPairingDigits;
    public final boolean mAppInstallRequired;
    public final boolean mCanLaunchAppStore;
    public final boolean mCanConfirmAppInstall;
    public final boolean mSupportsClosedCaptions;
    public final boolean mSupportsVolumeControl;
    /**
     * Not final, unlike the flags above. Each constant is a single shared instance, so assigning
     * any of these three fields changes it for every holder of that constant.
     */
    public Class mClientClass;
    public Class mConnectionExtensionClass;
    /**
     * Either SyncClientFactory.CONNECT_DEFAULT_TIMEOUT or CONNECT_LONG_TIMEOUT; only the two Sony
     * constants use the long one.
     */
    public int mConnectionTimeout;

    DeviceControllerType( boolean isScreenDevice, boolean pairingRequired, int pairingDigits, boolean appInstallRequired, boolean canLaunchAppStore, boolean canConfirmAppInstall, boolean supportsClosedCaptions, boolean supportsVolumeControl, Class clientClass, Class connectionExtension, int connectionTimeout )
    {
        mIsScreenDevice = isScreenDevice;
        mPairingRequired = pairingRequired;
        mPairingDigits = pairingDigits;
        mAppInstallRequired = appInstallRequired;
        mCanLaunchAppStore = canLaunchAppStore;
        mCanConfirmAppInstall = canConfirmAppInstall;
        mSupportsClosedCaptions = supportsClosedCaptions;
        mSupportsVolumeControl = supportsVolumeControl;
        mClientClass = clientClass;
        mConnectionExtensionClass = connectionExtension;
        mConnectionTimeout = connectionTimeout;
    }


    /**
     * Of the constants listed, only CHROMECAST returns true. The check is class equality, so the
     * subclass GoogleCastAssistController does not match. It relies on mClientClass being
     * non-null, which holds for every constant listed.
     */
    public boolean isGoogleCastController() {
        return mClientClass.equals(tv.belsario.model.controllers.devices.implementations.GoogleCastController.class);
    }

}
