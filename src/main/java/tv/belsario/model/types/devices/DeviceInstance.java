/*
 * Represents one discovered network device, built up from the protocol services found for it and
 * held in mServices keyed by service type. The methods' guards set their order: inferDeviceType
 * picks a device type from the first service that can name one, and inferDeviceInfo returns at
 * once while the type is UNKNOWN or its required services are absent. Once both pass, it copies
 * identity fields from the services that type trusts. Power state moves through setOn, setOff and
 * setInvalid, which also record first online and offline times. Allow status comes from the
 * config's allowed-type set plus per-type filters, and compareTo orders devices for display with
 * the session's selected device first.
 */
package tv.belsario.model.types.devices;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.factory.ControllerFactory;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.Status;
import tv.belsario.model.types.services.TestServiceInstance;
import tv.belsario.utils.Logger;

/**
 * A mutable record whose fields are public and written directly by other code. equals and hashCode
 * use only the unique ID, device type, manufacturer, model name and model number, compared without
 * case, so two instances with different IPs or names can still be equal.
 */
@SuppressWarnings("Duplicates")
public class DeviceInstance implements Comparable<DeviceInstance> {

    public static final String LOG_TAG = DeviceInstance.class.getSimpleName();

    // Magic word used for string fields of class
    static public String UNKNOWN = "UNKNOWN";

    /**
     * UNIDENTIFIED is returned only while the SDK is inactive, before any config is read, so
     * callers can tell it apart from a real DISALLOWED.
     */
    public enum AllowStatus {
        ALLOWED,
        DISALLOWED,
        UNIDENTIFIED
    }

    // Implicit types of device instances
    public DeviceType mBelsarioDeviceType = DeviceType.UNKNOWN;

    // fields that define a device instance
    public String mBelsarioUniqueDeviceID = UNKNOWN;
    public String mInternalIP;
    /**
     * Key used for this device in a device map. It is null until one of the two setters below
     * copies either the IP or mStorageDeviceMapId into it.
     */
    public String mDeviceMapId;
    public String mStorageDeviceMapId;
    /**
     * Filled only by the Roku branch of inferDeviceInfo; it stays UNKNOWN for every other type.
     */
    public String mIdfa;

    public String mFriendlyName;
    public String mSerialNumber;
    public String mDeviceVersion;

    public String mModelName;
    public String mModelNumber;
    public String mManufacturer;
    public String mMacAddress;
    public String mWifiSSID;
    public String mWifiBSSID;
    public String mWifiMac;
    public String mEthMac;
    /**
     * Set only for Samsung Tizen devices in inferDeviceInfo, from an MSF service, and null
     * otherwise; the copy constructor does not carry it over.
     */
    public String serviceURLWithoutScheme;

    // Services
    public ConcurrentHashMap<ServiceType,ServiceInstance> mServices;

    // Device controller
    public DeviceController mDeviceController;

    // power status tracking
    private Status mOnOff;  // ON/OFF/INVALID
    /**
     * Counts OFF-or-INVALID to ON transitions seen by setOn; repeated setOn calls while already ON
     * do not count.
     */
    public int mPowerOnCount;

    // instrumentation and activeness determination
    public long mOfflineTime = -1;
    /**
     * Like mOfflineTime, -1 means not yet recorded. setOn writes wall-clock millis only once, so
     * this holds the first time the device came online, not the latest.
     */
    public long mOnlineTime = -1;
    /**
     * The copy constructor resets this to 0 rather than copying it.
     */
    public int mDeviceDiscoveredEventCount;

    // allowed list filtering
    public boolean isFiltered;

    // power controller
    public PowerController mPowerController;

    /**
     * Fills every descriptive string with UNKNOWN so equals, compareTo and the string builders can
     * call methods on them without null checks; the unique ID and type get their defaults from the
     * field initialisers. Power starts OFF, so an immediate setOff is a no-op and leaves
     * mOfflineTime at -1.
     */
    public DeviceInstance() {
        mServices = new ConcurrentHashMap<ServiceType,ServiceInstance>();
        mDeviceController = null;
        mInternalIP = "0.0.0.0";
        mDeviceMapId = null;
        mStorageDeviceMapId = null;
        mIdfa = UNKNOWN;
        mFriendlyName = UNKNOWN;
        mSerialNumber = UNKNOWN;
        mDeviceVersion = UNKNOWN;
        mModelName = UNKNOWN;
        mModelNumber = UNKNOWN;
        mManufacturer = UNKNOWN;
        mMacAddress = UNKNOWN;
        mWifiSSID = UNKNOWN;
        mWifiBSSID = UNKNOWN;
        mWifiMac = UNKNOWN;
        mEthMac = UNKNOWN;
        mOnOff = Status.OFF;
        mPowerOnCount = 0;
        mDeviceDiscoveredEventCount = 0;
        isFiltered = false;
        mPowerController = null;
    }

    /**
     * Copies by reference, so the new instance shares the same mServices map and controller object
     * with d, and a service added through either shows up in both. The discovered event count
     * starts again at 0, and serviceURLWithoutScheme and mPowerController keep their constructor
     * defaults instead of d's values.
     */
    public DeviceInstance(DeviceInstance d) {
        this();
        this.mServices = d.mServices;
        this.mDeviceController = d.mDeviceController;
        this.mInternalIP = d.mInternalIP;
        this.mIdfa = d.mIdfa;
        this.mFriendlyName = d.mFriendlyName;
        this.mSerialNumber = d.mSerialNumber;
        this.mDeviceVersion = d.mDeviceVersion;
        this.mModelName = d.mModelName;
        this.mModelNumber = d.mModelNumber;
        this.mManufacturer = d.mManufacturer;
        this.mMacAddress = d.mMacAddress;
        this.mWifiSSID = d.mWifiSSID;
        this.mWifiBSSID = d.mWifiBSSID;
        this.mWifiMac = d.mWifiMac;
        this.mEthMac = d.mEthMac;
        this.mOnOff = d.mOnOff;
        this.mPowerOnCount = d.mPowerOnCount;
        this.mDeviceDiscoveredEventCount = 0;
        this.isFiltered = d.isFiltered;
        this.mDeviceMapId = d.mDeviceMapId;
        this.mStorageDeviceMapId = d.mStorageDeviceMapId;
        this.mBelsarioUniqueDeviceID = d.mBelsarioUniqueDeviceID;
        this.mBelsarioDeviceType = d.mBelsarioDeviceType;
        this.mOfflineTime = d.mOfflineTime;
        this.mOnlineTime = d.mOnlineTime;
    }


    /**
     * Built on the first getLocalDevice call and returned for every later call. It describes the
     * phone itself from android.os.Build, typed ANDROID and marked ON, with Build.MODEL used as
     * both friendly name and model name.
     */
    private static DeviceInstance sLocalDevice;
    public static DeviceInstance getLocalDevice() {
        if (null == sLocalDevice) {
            sLocalDevice = new DeviceInstance();
            sLocalDevice.mFriendlyName = Build.MODEL;
            sLocalDevice.mSerialNumber = Build.SERIAL;
            sLocalDevice.mModelName = Build.MODEL;
            sLocalDevice.mManufacturer = Build.MANUFACTURER;
            sLocalDevice.mBelsarioDeviceType = DeviceType.ANDROID;
            sLocalDevice.mOnOff = Status.ON;
        }

        return sLocalDevice;
    }

    public void setDeviceType(DeviceType dt) {
        mBelsarioDeviceType = dt;
    }

    public DeviceType getDeviceType() {
        return mBelsarioDeviceType;
    }

    /**
     * Only a change from OFF or INVALID to ON counts as a power-on. Example: OFF, setOn, setOff,
     * setOn leaves mPowerOnCount at 2 and mOnlineTime at the time of the first setOn.
     */
    public void setOn() {

        if (mOnOff == Status.ON) {
            return;
        }

        // Update power on count
        mOnOff = Status.ON;
        mPowerOnCount ++;

        // Instrumentation
        if (mOnlineTime == -1) {
            mOnlineTime = System.currentTimeMillis();
        }
    }

    /**
     * Mirrors setOn but keeps no counter. A move from INVALID to OFF also records the offline time
     * if none has been recorded yet.
     */
    public void setOff() {
        if (mOnOff == Status.OFF) {
            return;
        }

        mOnOff = Status.OFF;
        if (mOfflineTime == -1) {
            this.mOfflineTime = System.currentTimeMillis();
        }
    }

    /**
     * Unlike setOn and setOff, this neither checks the current state nor touches the counter or
     * timestamps.
     */
    public void setInvalid() {
        mOnOff = Status.INVALID;
    }


    public boolean isOn() {
        return (mOnOff == Status.ON);
    }

    public boolean isOff() {
        return (mOnOff == Status.OFF);
    }

    public boolean isInvalid() {
        return (mOnOff == Status.INVALID);
    }

    /**
     * Test mode skips the config unless the context asks to apply the cloud config filter anyway.
     * Otherwise the type's config name must be in the allowed set, and then AllowedDeviceFilter
     * decides using that type's filter list.
     */
    public boolean isAllowedByConfig() {

        // In test mode, do not apply config
        if (BelsarioContext.getInstance().isInTestMode() && !BelsarioContext.getInstance().shouldUseCloudConfigForAllowedDevicesFilter()) {
            return true;
        }

        // Check if current device is allowed from config
        try {
            // A null set or a type name absent from it gives false before any filter runs.
            Set<String> allowedDeviceSet = ConfigManager.getInstance().getAllowedDeviceSet();
            if ((null != allowedDeviceSet) && (allowedDeviceSet.contains(mBelsarioDeviceType.mConfigName))) {
                return AllowedDeviceFilter.isAllowed(getDeviceType().getDeviceConfig().mFilters, this);
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            // Any failure here is logged and treated as disallowed instead of being propagated to
            // the caller.
            Logger.w(LOG_TAG, "isAllowedByConfig() - Error getting allowed device set from config!");
            return false;
        }
    }

    public AllowStatus getAllowStatus() {

        if (!BelsarioContext.getInstance().isSDKActive()) {
            return AllowStatus.UNIDENTIFIED;
        }

        if (isAllowedByConfig()) {
            return AllowStatus.ALLOWED;
        }
        else {
            return AllowStatus.DISALLOWED;
        }
    }

    /**
     * Does nothing once a type is known. Services are tried in the ConcurrentHashMap's iteration
     * order, which is unspecified, so if two services would infer different types, which one wins
     * is not fixed.
     */
    public void inferDeviceType() {

        // Short circuit
        if (DeviceType.UNKNOWN != mBelsarioDeviceType) {
            return;
        }

        // Let a service figure out what device this could be
        for (ServiceInstance si : mServices.values()) {
            if (inferDeviceTypeFromService(si)) {
                return;
            }
        }
    }

    /**
     * Writes the service's answer into mBelsarioDeviceType even when it is UNKNOWN. It returns
     * true only when the type is now known, which lets inferDeviceType stop at the first success.
     */
    public boolean inferDeviceTypeFromService(ServiceInstance si) {
        // Short circuit
        if (DeviceType.UNKNOWN != mBelsarioDeviceType) {
            return true;
        }

        mBelsarioDeviceType = si.inferDeviceType();
        return DeviceType.UNKNOWN != mBelsarioDeviceType;
    }

    /**
     * Unlike inferDeviceInfo, this needs no known type or required services, and it copies all
     * fields from a single service.
     */
    public void guessDeviceInfo() {

        // Prefer DIAL service for copying device info
        ServiceInstance serviceInstance = mServices.get(ServiceType.DIAL);
        if (null == serviceInstance) {
            // Pick the first one if no DIAL service
            if (!mServices.isEmpty()) {
                // Without DIAL, the choice falls to whichever value the map yields first, so it is
                // not a stable pick when several services exist.
                serviceInstance = mServices.values().toArray(new ServiceInstance[0])[0];
            }
        }

        if (null != serviceInstance) {
            // Takes the service's mDeviceID here, while inferDeviceInfo takes mBelsarioUniqueID. The
            // two paths can give the same device different IDs.
            mBelsarioUniqueDeviceID = serviceInstance.mDeviceID;
            mFriendlyName = serviceInstance.mFriendlyName;
            mInternalIP = serviceInstance.mInternalIP;
            mManufacturer = serviceInstance.mManufacturer;
            mModelName = serviceInstance.mModelName;
            mModelNumber = serviceInstance.mModelNumber;
            mSerialNumber = serviceInstance.mSerialNumber;
            mMacAddress = serviceInstance.mMACAddress;
            mDeviceVersion = serviceInstance.mDeviceVersion;
        }
    }

    // check if device has required services to infer device
    public boolean hasRequiredServices() {

        // Stays true when the type lists no required services, so an empty list passes. Each
        // required type is found by scanning all values for a matching mServiceType, and the first
        // missing one ends the check with false; a service's power state does not matter here.
        boolean allRequiredServicesFound = true;

        // check if all required service for the device are available
        ServiceType[] requiredServices = mBelsarioDeviceType.getRequiredServices();

        for (ServiceType st : requiredServices) {
            // .. is this required service available (on or off)
            boolean bFound = false;
            for (ServiceInstance si : mServices.values()) {
                if (si.mServiceType == st) {
                    bFound = true;
                    break;
                }
            }

            if (!bFound) {
                allRequiredServicesFound = false;
                break;
            }
        }

        return allRequiredServicesFound;
    }

    /**
     * True as soon as any service, required or not, is ON or VERIFYING; an empty map gives false.
     */
    public boolean anyServiceIsOnOrVerifying() {

        for (ServiceInstance si : mServices.values()) {
            if (si.mOnOff == Status.ON || si.mOnOff == Status.VERIFYING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when no required service is INVALID and at least one is ON or VERIFYING; the
     * other required services may be OFF. A missing required service clears the flag and stops the
     * loop, so the result is then false. Example: DIAL ON and GOOGLECAST OFF gives true, DIAL ON
     * and GOOGLECAST INVALID gives false, and an empty required list gives false.
     */
    public boolean requiredServicesAreON() {

        boolean allRequiredServicesAreON = false;
        boolean anyServiceInvalid = false;
        boolean anyServiceNotOff = false;

        // Get required services
        ServiceType[] requiredServices = mBelsarioDeviceType.getRequiredServices();
        for (ServiceType st : requiredServices) {
            // We should have service for each required
            ServiceInstance si = mServices.get(st);
            if (null == si) {
                anyServiceNotOff = false;
                break;
            }
            else {
                switch (si.mOnOff) {
                    case INVALID:
                        anyServiceInvalid = true;
                        break;
                    case ON:
                    case VERIFYING:
                        anyServiceNotOff = true;
                        break;
                }
            }
        }

        if (anyServiceInvalid) {
            allRequiredServicesAreON = false;
        }
        else if (anyServiceNotOff) {
            allRequiredServicesAreON = true;
        }
        else {
            allRequiredServicesAreON = false;
        }

        return allRequiredServicesAreON;
    }

    /**
     * Each required type needs at least one service of that type in any state other than INVALID,
     * so OFF counts as valid. An empty required list gives true, and the first failing type stops
     * the scan.
     */
    public boolean requiredServicesAreValid() {

        boolean requiredServicesAreValid = true;

        // Check if all required service for the device are available
        ServiceType[] requiredServices = mBelsarioDeviceType.getRequiredServices();

        for (ServiceType st : requiredServices) {
            // .. is this required service valid?
            boolean bFound = false;
            for (ServiceInstance si : mServices.values()) {
                if (si.mServiceType == st &&
                        si.mOnOff != Status.INVALID) {
                    bFound = true;
                    break;
                }
            }

            if (!bFound) {
                requiredServicesAreValid = false;
                break;
            }
        }

        return requiredServicesAreValid;
    }

    /**
     * Each device type takes its identity from specific services. Fields are overwritten only when
     * the named service is present and otherwise keep their earlier values. The casts assume the
     * map holds the expected subclass under that key, or a ClassCastException is thrown.
     */
    public void inferDeviceInfo() {

        // Short circuit
        if (DeviceType.UNKNOWN == mBelsarioDeviceType) {
            return;
        }

        // Check if device has required services
        if (!hasRequiredServices()) {
            return;
        }

        // infer device info here
        if (mBelsarioDeviceType == DeviceType.CHROMECAST ||
                mBelsarioDeviceType == DeviceType.SONY_ANDROID_TV) {

            // Copy info from Google Cast service
            GoogleCastServiceInstance gcsi = (GoogleCastServiceInstance) mServices.get(ServiceType.GOOGLECAST);
            // Order matters in this branch. Google Cast sets ID, name, IP, model, MAC and version,
            // DIAL then supplies manufacturer and serial, and the Vizio cast service only fills
            // fields that are still UNKNOWN.
            SSDPServiceInstance ssdpsi = (SSDPServiceInstance) mServices.get(ServiceType.DIAL);
            MdnsServiceInstance mdnssi = (MdnsServiceInstance) mServices.get(ServiceType.VIZIOCAST);

            if (null != gcsi) {
                mBelsarioUniqueDeviceID = gcsi.mBelsarioUniqueID;
                mFriendlyName = gcsi.mFriendlyName;
                mInternalIP = gcsi.mInternalIP;
                mModelName = gcsi.mModelName;
                mMacAddress = gcsi.mMACAddress;
                mDeviceVersion = gcsi.mDeviceVersion;
            }

            if (null != ssdpsi) {
                mManufacturer = ssdpsi.mManufacturer;
                mSerialNumber = ssdpsi.mSerialNumber;
            }

            if (null != mdnssi) {
                // Compared ignoring case, so "unknown" from an earlier source is replaced too,
                // while a MAC already set by Google Cast is kept.
                mMacAddress = "UNKNOWN".equalsIgnoreCase(mMacAddress) ? mdnssi.mMACAddress : mMacAddress;
                mManufacturer = "UNKNOWN".equalsIgnoreCase(mManufacturer) ? mdnssi.mManufacturer : mManufacturer;
                mSerialNumber = "UNKNOWN".equalsIgnoreCase(mSerialNumber) ? mdnssi.mSerialNumber : mSerialNumber;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.VIZIO_SMARTCAST) {

            // Copy info from Vizioservice
            MdnsServiceInstance mdnssi = (MdnsServiceInstance) mServices.get(ServiceType.VIZIOCAST);

            if (null != mdnssi) {
                mBelsarioUniqueDeviceID = mdnssi.mBelsarioUniqueID;
                mFriendlyName = mdnssi.mFriendlyName;
                mInternalIP = mdnssi.mInternalIP;
                mManufacturer = mdnssi.mManufacturer;
                mModelName = mdnssi.mModelName;
                mModelNumber = mdnssi.mModelNumber;
                mSerialNumber = mdnssi.mSerialNumber;
                mMacAddress = mdnssi.mMACAddress;
                mDeviceVersion = mdnssi.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.APPLETV) {

            // Copy info from AirPlay service
            MdnsServiceInstance mdnssi = (MdnsServiceInstance) mServices.get(ServiceType.AIRPLAY);

            if (null != mdnssi) {
                mBelsarioUniqueDeviceID = mdnssi.mBelsarioUniqueID;
                mFriendlyName = mdnssi.mFriendlyName;
                mInternalIP = mdnssi.mInternalIP;
                mManufacturer = mdnssi.mManufacturer;
                mModelName = mdnssi.mModelName;
                mModelNumber = mdnssi.mModelNumber;
                mSerialNumber = mdnssi.mSerialNumber;
                mMacAddress = mdnssi.mMACAddress;
                mDeviceVersion = mdnssi.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.SONYTV_2014) {

            SSDPServiceInstance ssdpsi = (SSDPServiceInstance) mServices.get(ServiceType.SONY_SCALAR_WEB_API);

            if (null != ssdpsi) {
                mBelsarioUniqueDeviceID = ssdpsi.mBelsarioUniqueID;
                mFriendlyName = ssdpsi.mFriendlyName;
                mInternalIP = ssdpsi.mInternalIP;
                mManufacturer = ssdpsi.mManufacturer;
                mModelName = ssdpsi.mModelName;
                mModelNumber = ssdpsi.mModelNumber;
                mSerialNumber = ssdpsi.mSerialNumber;
                mMacAddress = ssdpsi.mMACAddress;
                mDeviceVersion = ssdpsi.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType ==DeviceType.SAMSUNGTV_SMART) {

            MSFServiceInstance msfsi = (MSFServiceInstance) mServices.get(ServiceType.SAMSUNG_MSF);

            // DIAL provides identity but not IP or version. Those come only from MSF, so without
            // an MSF service the IP and version keep their previous values.
            SSDPServiceInstance ssdpsi = (SSDPServiceInstance) mServices.get(ServiceType.DIAL);

            // DIAL service
            if (null != ssdpsi) {
                mBelsarioUniqueDeviceID = ssdpsi.mBelsarioUniqueID;
                mFriendlyName = ssdpsi.mFriendlyName;
                mManufacturer = ssdpsi.mManufacturer;
                mModelName = ssdpsi.mModelName;
                mModelNumber = ssdpsi.mModelNumber;
                mSerialNumber = ssdpsi.mSerialNumber;
                mMacAddress = ssdpsi.mMACAddress;
            }

            // MSF Service
            if (null != msfsi) {
                mInternalIP = msfsi.mInternalIP;
                mDeviceVersion = msfsi.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.SAMSUNGTV_TIZEN) {

            ServiceInstance msfsi = mServices.get(ServiceType.SAMSUNG_MSF);

            if (null != msfsi) {
                mBelsarioUniqueDeviceID = msfsi.mBelsarioUniqueID;
                mFriendlyName = msfsi.mFriendlyName;
                mInternalIP = msfsi.mInternalIP;
                mManufacturer = msfsi.mManufacturer;
                mModelName = msfsi.mModelName;
                mModelNumber = msfsi.mModelNumber;
                mSerialNumber = msfsi.mSerialNumber;
                mWifiSSID = msfsi.mWifiSSID;
                mWifiBSSID = msfsi.mWifiBSSID;
                mWifiMac  = msfsi.mWifiMac;
                mEthMac = msfsi.mEthMac;
                mMacAddress = msfsi.mMACAddress;

                // The entry is read as a base ServiceInstance here, so the URL is taken only when
                // it really is an MSFServiceInstance; otherwise serviceURLWithoutScheme keeps its
                // old value.
                if (msfsi instanceof MSFServiceInstance) {
                    serviceURLWithoutScheme = ((MSFServiceInstance) msfsi).getServiceURLWithoutScheme();
                }

                mDeviceVersion = msfsi.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.LG_NETCAST ||
                mBelsarioDeviceType == DeviceType.XBOX_ONE) {

            // Both of these types read the same media-renderer service.
            ServiceInstance mediaRenderService = mServices.get(ServiceType.MEDIA_RENDERER);

            if (null != mediaRenderService) {
                mBelsarioUniqueDeviceID = mediaRenderService.mBelsarioUniqueID;
                mFriendlyName = mediaRenderService.mFriendlyName;
                mInternalIP = mediaRenderService.mInternalIP;
                mManufacturer = mediaRenderService.mManufacturer;
                mModelName = mediaRenderService.mModelName;
                mModelNumber = mediaRenderService.mModelNumber;
                mSerialNumber = mediaRenderService.mSerialNumber;
                mMacAddress = mediaRenderService.mMACAddress;
                mDeviceVersion = mediaRenderService.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.LG_WEBOS) {

            ServiceInstance lgWebOsService = (mServices.get(ServiceType.LG_WEBOS));

            if (null != lgWebOsService) {
                mBelsarioUniqueDeviceID = lgWebOsService.mBelsarioUniqueID;
                mFriendlyName = lgWebOsService.mFriendlyName;
                mInternalIP = lgWebOsService.mInternalIP;
                mManufacturer = lgWebOsService.mManufacturer;
                mModelName = lgWebOsService.mModelName;
                mModelNumber = lgWebOsService.mModelNumber;
                mSerialNumber = lgWebOsService.mSerialNumber;
                mMacAddress = lgWebOsService.mMACAddress;
                mDeviceVersion = lgWebOsService.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.ROKU) {

            // The ECP service is the only source here that also supplies mIdfa, and like the Tizen
            // branch it copies the Wi-Fi and Ethernet fields.
            ServiceInstance ecpService = (mServices.get(ServiceType.ECP));

            if (null != ecpService) {
                mBelsarioUniqueDeviceID = ecpService.mBelsarioUniqueID;
                mFriendlyName = ecpService.mFriendlyName;
                mInternalIP = ecpService.mInternalIP;
                mIdfa = ecpService.mIdfa;
                mManufacturer = ecpService.mManufacturer;
                mModelName = ecpService.mModelName;
                mModelNumber = ecpService.mModelNumber;
                mSerialNumber = ecpService.mSerialNumber;
                mWifiSSID = ecpService.mWifiSSID;
                mWifiBSSID = ecpService.mWifiBSSID;
                mWifiMac  = ecpService.mWifiMac;
                mEthMac = ecpService.mEthMac;
                mMacAddress = ecpService.mMACAddress;
                mDeviceVersion = ecpService.mDeviceVersion;

            }
        }
        else if (mBelsarioDeviceType == DeviceType.WAN_DEVICE) {

            SSDPServiceInstance ssdpsi = (SSDPServiceInstance) (mServices.get(ServiceType.WAN_DEVICE));

            if (null != ssdpsi) {
                mBelsarioUniqueDeviceID = ssdpsi.mBelsarioUniqueID;
                mFriendlyName = ssdpsi.mFriendlyName;
                mInternalIP = ssdpsi.mInternalIP;
                mManufacturer = ssdpsi.mManufacturer;
                mModelName = ssdpsi.mModelName;
                mModelNumber = ssdpsi.mModelNumber;
                mSerialNumber = ssdpsi.mSerialNumber;
                mMacAddress = ssdpsi.mMACAddress;
                mDeviceVersion = ssdpsi.mDeviceVersion;
            }

        }
        else if (mBelsarioDeviceType == DeviceType.WIFI_DEVICE) {

            SSDPServiceInstance ssdpsi = (SSDPServiceInstance) (mServices.get(ServiceType.WIFI_DEVICE));

            if (null != ssdpsi) {
                mBelsarioUniqueDeviceID = ssdpsi.mBelsarioUniqueID;
                mFriendlyName = ssdpsi.mFriendlyName;
                mInternalIP = ssdpsi.mInternalIP;
                mManufacturer = ssdpsi.mManufacturer;
                mModelName = ssdpsi.mModelName;
                mModelNumber = ssdpsi.mModelNumber;
                mSerialNumber = ssdpsi.mSerialNumber;
                mMacAddress = ssdpsi.mMACAddress;
                mDeviceVersion = ssdpsi.mDeviceVersion;

            }
        }
        else if (mBelsarioDeviceType == DeviceType.TEST_DEVICE) {
            TestServiceInstance service = (TestServiceInstance) mServices.get(ServiceType.TEST);

            if (null != service) {
                mBelsarioUniqueDeviceID = service.mBelsarioUniqueID;
                mFriendlyName = service.mFriendlyName;
                mInternalIP = service.mInternalIP;
                mManufacturer = service.mManufacturer;
                mModelName = service.mModelName;
                mModelNumber = service.mModelNumber;
                mSerialNumber = service.mSerialNumber;
                mMacAddress = service.mMACAddress;
                mDeviceVersion = service.mDeviceVersion;
            }
        }
        else {
            // Fall back to copy from dial service
            ServiceInstance dialService = (mServices.get(ServiceType.DIAL));

            // Any type without its own branch above copies from DIAL when that service is present.
            if (dialService != null) {
                mBelsarioUniqueDeviceID = dialService.mBelsarioUniqueID;
                mFriendlyName = dialService.mFriendlyName;
                mInternalIP = dialService.mInternalIP;
                mManufacturer = dialService.mManufacturer;
                mModelName = dialService.mModelName;
                mModelNumber = dialService.mModelNumber;
                mSerialNumber = dialService.mSerialNumber;
                mMacAddress = dialService.mMACAddress;
                mDeviceVersion = dialService.mDeviceVersion;
            }
        }

    }


    /**
     * Reuses an existing controller, or else asks ControllerFactory for one. A null result leaves
     * the field null and returns false, so a later call tries the factory again.
     */
    public boolean setController()
    {
        boolean bSuccess = false;

        if (null != mDeviceController) {
            bSuccess = true;
        }
        else {
            // Create device controller for this device
            mDeviceController = ControllerFactory.create(this);
            bSuccess = (null != mDeviceController);
        }

        return bSuccess;
    }

    /**
     * Replaces any controller without checks. Passing null clears it, after which setController()
     * would build a new one.
     */
    public void setController(DeviceController controller)
    {
        mDeviceController = controller;
    }

    public void removeController() {

    }

    /**
     * Friendly names are compared only when both are non-null, and a name mismatch alone rejects.
     * Otherwise IP (ignoring case) and device type decide. Example: same IP and type with names
     * "TV" and "tv" counts as the same device, and a null name on either side leaves only IP and
     * type.
     */
    public boolean isSameAs(DeviceInstance other) {
        if (null != mFriendlyName && null != other.mFriendlyName &&
                !mFriendlyName.equalsIgnoreCase(other.mFriendlyName)) {
            return false;
        }

        return ((mInternalIP.equalsIgnoreCase(other.mInternalIP)) &&
                (this.mBelsarioDeviceType == other.mBelsarioDeviceType));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof DeviceInstance) {
            DeviceInstance newObject = (DeviceInstance) obj;

            // equalsIgnoreCase is called on this instance's fields, which the constructor sets
            // non-null. A null field on the other object simply compares unequal.
            if (this.mBelsarioUniqueDeviceID.equalsIgnoreCase(newObject.mBelsarioUniqueDeviceID) &&
                    this.mBelsarioDeviceType == newObject.mBelsarioDeviceType &&
                    this.mManufacturer.equalsIgnoreCase(newObject.mManufacturer) &&
                    this.mModelName.equalsIgnoreCase(newObject.mModelName) &&
                    this.mModelNumber.equalsIgnoreCase(newObject.mModelNumber))
                return true;

            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals uses, so instances that are equal get equal
        // hashes.
        int h = (mBelsarioDeviceType == null) ? 0 : mBelsarioDeviceType.hashCode();
        h = 31 * h + caseInsensitiveHash(mBelsarioUniqueDeviceID);
        h = 31 * h + caseInsensitiveHash(mManufacturer);
        h = 31 * h + caseInsensitiveHash(mModelName);
        h = 31 * h + caseInsensitiveHash(mModelNumber);
        return h;
    }

    /**
     * Folds each char through upper then lower case, which covers every pair
     * String.equalsIgnoreCase treats as equal, so strings equal ignoring case hash the same.
     * Example: "Tv" and "TV" both hash as "tv"; a null string contributes 0.
     */
    private static int caseInsensitiveHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * Overwrites any earlier map ID, and the IP is copied with any hyphen suffix since getRealIP
     * is not applied.
     */
    public void setIPAsDeviceMapID() {
        mDeviceMapId = mInternalIP;
    }

    /**
     * Copies mStorageDeviceMapId as it is, so a null storage ID sets the map ID back to null.
     */
    public void setStorageIDasDeviceMapID() {
        mDeviceMapId = mStorageDeviceMapId;
    }

    /*
     * compareTo() is used to sort the list of devices
     * following rules are used
     * (a) Currently selected device gets highest priority
     * (b) Devices that are on come before devices that are off
     * (c) Non-Chromecast devices come before Chromecast devices
     * (d) For rest of the devices a device with Friendly name with lower value gets higher priority
     */
    @Override
    public int compareTo(@NonNull DeviceInstance other) {

        // The session's selected device is read on every comparison. equals returns false for a
        // null selection, so with none selected the first two rules never fire. Power is checked
        // before type, so an ON Chromecast sorts before an OFF non-Chromecast. Names are compared
        // lower-cased, so "bedroom" sorts before "Kitchen".
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // First check if current device is selected device. If is return -1 (higher value)
        if (this.equals(selectedDevice)) {
            return -1;
        }

        // Second check if 'other' device is selected device. If is return 1 (lower value)
        if (other.equals(selectedDevice)) {
            return 1;
        }

        // Third check if current device is on and 'other' device is not
        if (this.isOn() && !other.isOn()) {
            return -1;
        }

        // Fourth check if 'other' device is on and current device is not
        if (other.isOn() && !this.isOn()) {
            return 1;
        }

        // Fifth check if current device is not chromecast and 'other' device is
        if (this.getDeviceType() != DeviceType.CHROMECAST && other.getDeviceType() == DeviceType.CHROMECAST) {
            return -1;
        }

        // Sixth check if current device is chromecast and 'other' device is not
        if (this.getDeviceType() == DeviceType.CHROMECAST && other.getDeviceType() != DeviceType.CHROMECAST) {
            return 1;
        }

        // Finally compare friendly names ignoring case
        return this.mFriendlyName.toLowerCase().compareTo(other.mFriendlyName.toLowerCase());
    }

    public String getRealIP() {
        if (mInternalIP.contains("-")) {
            String[] parts = mInternalIP.split("-");
            return parts[0];
        }
        return mInternalIP;
    }

    /**
     * Produces one fixed-width line per device, then one " * " line per service. Each field is cut
     * to its own limit while the %-Ns widths only pad, so a model number of up to 20 chars can
     * overflow its 15-wide column. Null map IDs print as "NULL".
     */
    public String toShortString() {
        StringBuilder builder = new StringBuilder();

        String mapID = (mDeviceMapId == null) ? "NULL" : mDeviceMapId;
        String storageID = (mStorageDeviceMapId == null) ? "NULL" : mStorageDeviceMapId;

        String output = String.format("%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s\n",
                        mOnOff.getString(),
                        mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                        mBelsarioDeviceType.toString().substring(0, Math.min(mBelsarioDeviceType.toString().length(), 15)),
                        mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                        mModelName.substring(0, Math.min(mModelName.length(), 20)),
                        mModelNumber.substring(0, Math.min(mModelNumber.length(), 20)),
                        mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                        storageID.substring(0, Math.min(storageID.length(), 15)),
                        mapID.substring(0, Math.min(mapID.length(), 15))
                        );
        builder.append(output);

        for (ServiceInstance s : mServices.values()) {
            builder.append(" * "+s.toShortString());
        }
        return builder.toString();
    }

    /**
     * Returns the same text as toShortString.
     */
    public String toShortPerformanceString() {
        StringBuilder builder = new StringBuilder();
        builder.append(toShortString());
        return builder.toString();
    }

    public String toLongString() {
        StringBuilder builder = new StringBuilder();

        // Reads the config through isAllowedByConfig, so devices that are not allowed get a
        // leading "***".
        if (!isAllowedByConfig()) {
            builder.append("***");
        }

        builder.append("\n[DeviceInstance ").append(mOnOff.getString()).append("]");
        builder.append("\n-----------------");
        builder.append("\n[TYPE           ] ").append(mBelsarioDeviceType);
        builder.append("\n[ID             ] ").append(mBelsarioUniqueDeviceID);
        builder.append("\n---");
        builder.append("\n[IPAddress      ] ").append(mInternalIP);
        builder.append("\n[FriendlyName   ] ").append(mFriendlyName);
        builder.append("\n[SerialNumber   ] ").append(mSerialNumber);
        builder.append("\n---");
        builder.append("\n[Manufacturer   ] ").append(mManufacturer);
        builder.append("\n[ModelName      ] ").append(mModelName);
        builder.append("\n[ModelNumber    ] ").append(mModelNumber);
        builder.append("\n[DeviceVersion  ] ").append(mDeviceVersion);
        builder.append("\n-----------------");

        // Service details follow the device block, in the map's iteration order.
        for (ServiceInstance s : mServices.values()) {
            builder.append(s.toLongString());
        }

        return builder.toString();
    }
}
