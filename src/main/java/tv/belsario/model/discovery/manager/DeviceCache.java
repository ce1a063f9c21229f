package tv.belsario.model.discovery.manager;

import android.content.Intent;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.Environment;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.Status;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class DeviceCache {
    private static final String LOG_TAG = DeviceCache.class.getSimpleName();
    /**
     * With tracking enabled, verbose logs appear only for this service type and device type. With
     * it disabled, everything is logged.
     */
    private ServiceType mTrackingServiceType = ServiceType.MEDIA_RENDERER;
    private DeviceType mTrackingDeviceType = DeviceType.LG_NETCAST;
    private boolean mTrackingEnabled = true;
    public ConcurrentHashMap<String, ServiceInstance> mFoundServices;

    // Storage ID is based on BSSID
    private String mStorageId;

    private boolean shouldUpdateStorage = false;
    private boolean isDeviceCacheInitialized = false;
    private ConcurrentHashMap<String, DeviceInstance> mFoundDevices;


    // Subset of found devices that are white-listed
    private CopyOnWriteArrayList<DeviceInstance> mAllowedDevices;
    private ArrayList<DeviceInstance> mUIAllowedDevices;

    private static DeviceCache sInstance;

    /**
     * The network id is set in init().
     */
    @VisibleForTesting
    public DeviceCache() {
        mFoundServices = new ConcurrentHashMap<String, ServiceInstance>();
        mFoundDevices = new ConcurrentHashMap<String, DeviceInstance>();

        this.mAllowedDevices = new CopyOnWriteArrayList<DeviceInstance>();
        this.mUIAllowedDevices = new ArrayList<DeviceInstance>();
    }

    public static DeviceCache getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceCache();
        }
        return sInstance;
    }

    @VisibleForTesting
    public static void setInstance(DeviceCache deviceCache) {
        sInstance = deviceCache;
    }

    /**
     * The initialized flag must be set before reading storage, because updateService drops every
     * update while the cache is uninitialized, including restored ones.
     */
    public void init() {
        isDeviceCacheInitialized = true;
        this.mStorageId = Environment.getNetworkManager().getDefaultNetworkId();

        Logger.v(LOG_TAG, "[" + mStorageId + "] Device Cache Initializing");

        readStoredServices();

        Logger.v(LOG_TAG, "[" + mStorageId + "] Logging state after initial read of stored services");

        logState();
    }

    /**
     * Notifies after clearing, so the UI receives an empty snapshot.
     */
    public void uninit() {
        this.isDeviceCacheInitialized = false;
        this.mStorageId = "";
        mFoundServices.clear();
        mAllowedDevices.clear();
        mFoundDevices.clear();
        mUIAllowedDevices.clear();
        notifyAllowedDeviceListChange(null);
    }

    /**
     * Unlike uninit, this keeps the initialized flag and storage ID, and writes the now empty
     * cache to storage.
     */
    public void testClear() {
        Logger.v(LOG_TAG, "Clearing all devices and services and storage!");

        mFoundServices.clear();
        mAllowedDevices.clear();
        mFoundDevices.clear();
        mUIAllowedDevices.clear();
        notifyAllowedDeviceListChange(null);

        storeServices();
    }


    /**
     * A live view of the concurrent map's values that reflects later changes.
     */
    public Collection<DeviceInstance> getFoundDeviceList() {
        return mFoundDevices.values();
    }

    public int getFoundDeviceCount() {
        return mFoundDevices.size();
    }

    /**
     * Returns the UI list itself, not a copy. The notification replaces this reference on the UI
     * thread, so a caller holding an earlier result keeps the older snapshot.
     */
    public ArrayList<DeviceInstance> getAllowedDeviceList() {

        return mUIAllowedDevices;
    }

    public int getAllowedDeviceCount() {

        return mUIAllowedDevices.size();
    }

    /**
     * Returns true only when a service with the same unique ID is cached, has the same content,
     * and both are ON or both are OFF. An unknown ID returns false. The verification flag of a
     * matching cached service is cleared even when this returns false.
     */
    public boolean quickCheckAndUpdateService(ServiceInstance newService) {
        boolean updated = false;

        ServiceInstance existingService = mFoundServices.get(newService.mBelsarioUniqueID);
        if (null != existingService) {
            existingService.resetVerificationInProgress();
            
            boolean sameService = existingService.isSameAs(newService);

            if (newService.isOn() && existingService.isOn() && sameService) {
                updated = true;
                // Keep timestamp for cleanup
                // but don't do a full update
                existingService.updateLastActiveTime();
            } 
            else if (newService.isOff() && existingService.isOff() && sameService) {
                updated = true;
            }
        }

        return updated;
    }

    @VisibleForTesting
    int serviceCount(ServiceType type) {
        int count = 0;

        for (ServiceInstance service : mFoundServices.values()) {
            if (service.mServiceType == type) {
                count++;
            }
        }

        return count;
    }

    /**
     * Only WAN_DEVICE and WIFI_DEVICE services are limited, counted across all devices, with a
     * default of 10. For example, with 10 WIFI_DEVICE services cached, the 11th new one is
     * refused.
     */
    boolean didReachServiceTypeLimit(ServiceType type) {
        String configKeyPath;

        if (type == ServiceType.WAN_DEVICE) {
            configKeyPath = "discoveryModule.cache.wanServicesLimit";
        }
        else if (type == ServiceType.WIFI_DEVICE) {
            configKeyPath = "discoveryModule.cache.wifiServicesLimit";
        } else {
            return false;
        }

        long servicesLimit = 10;

        servicesLimit = ConfigManager.getInstance().getFeatureIntegerConfig(configKeyPath, 10);

        int currentServicesCount = serviceCount(type);
        if (currentServicesCount >= servicesLimit) {
            Logger.w(LOG_TAG, "Service type limit reached for " + type + " with " + currentServicesCount);
            return true;
        }

        return false;
    }

    /**
     * Update cache with the given service instance
     * @param newService
     * @param fromStorage
     *            Indicates if this is restoring from storage
     */
    public void updateService(ServiceInstance newService, boolean fromStorage) {

        if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "updateService " + (fromStorage ? "from storage = " : "from discovery = ") + newService.toShortInlineString());
        }

        // If device cache is not initialized skip the update

        if (!isDeviceCacheInitialized) {
            if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "Skipping service update, DeviceCache is not initialized!");
            }
            return;
        }

        // Assertions
        if (!fromStorage) {
            if (newService.isOn()) {
                // For a freshly discovered ON service, the map ID must equal the IP. A mismatch is
                // only logged and processing continues.
                if (!newService.mInternalIP.equals(newService.mDeviceMapId)) {
                    Logger.e(LOG_TAG, "Trying to update device cache with the service instance whose internalIP and deviceMapID are not same");
                    Logger.wtf();
                }
            }
        }

        // Filter out unnecessary device and service types
        if (!fromStorage) {
            if (!isRequiredServiceUpdate(newService)) {
                if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "Filtering out service that is not required -" + newService.mFriendlyName + " " + newService.mInternalIP + " " + newService.mServiceType);
                }
                return;
            }
        }

        // Instance-level flag, reset for each call. Both the branches below and
        // updateOtherServicesOfDevice may set it before the storage decision at the end.
        shouldUpdateStorage = false;

        //
        // 1) If we found a service that we have not seen before ("New Service")
        //

        ServiceInstance service = (ServiceInstance) mFoundServices.get(newService.mBelsarioUniqueID);
        if (null == service) {

            // The limit applies only to IDs not yet cached; updates to known services always pass.
            if (didReachServiceTypeLimit(newService.mServiceType)) {
                Logger.w(LOG_TAG, "TOO MANY SERVICES: dropping service update due to limit on total services " + newService);
                return;
            }

            // The incoming object itself becomes the cached instance; later updates change it in
            // place.
            service = newService;
            service.resetVerificationInProgress();

            // 1 Invalid code path
            if (!fromStorage) {
                // Discovery may not add a new service that is OFF or INVALID. Restored services
                // are exempt because they are always set OFF before reaching here.
                if ((Status.OFF == newService.mOnOff) || (Status.INVALID == newService.mOnOff)) {
                    Logger.w(LOG_TAG, "SHOULD NOT HAPPEN: Received service update with OFF/INVALID status for new service!");

                    return;
                }
            }

            // 1.2 Create device for service and update mappings
            Logger.v(LOG_TAG, "Adding new service = " + service.toShortInlineString());

            // False means the device already has a service of this type, or the device type does
            // not expect it. The service is then not cached at all.
            if (!createOrAttachToFoundDevice(service)) {
                return;
            }

            // Store this new service
            shouldUpdateStorage = true;
        }
        else {
            // 2) If we found a previously known service ("Old Service")

            service.resetVerificationInProgress();

            if (!service.isSameAs(newService)) {
                // 2.1a If this is update is a real update,
                // Handle ServiceInstance update
                if ((newService.mOnOff != Status.OFF) && (newService.mOnOff != Status.INVALID)) {
                    //
                    // Configuration/IP Change
                    //
                    if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Updating existing service ["
                                         + service.toShortInlineString()
                                         + "] with  new service: ["
                                         + newService.toShortInlineString()
                                         + "]");
                    }

                    // 2.1.0 verify new and old service have same friendly
                    // name
                    if (!service.mFriendlyName.equalsIgnoreCase(newService.mFriendlyName)) {
                        Logger.v(LOG_TAG, "SHOULD NOT HAPPEN!");
                        Logger.v(LOG_TAG, service.toLongString());
                        Logger.v(LOG_TAG, newService.toLongString());
                    }
                    // 2.1.1 Store stable variables on old service
                    String storageID = service.mStorageDeviceMapId;

                    // 2.1.2 Update service instance -- invalidates old
                    if ((service instanceof GoogleCastServiceInstance)
                            && (newService instanceof GoogleCastServiceInstance)) {
                        ((GoogleCastServiceInstance) service).update((GoogleCastServiceInstance) newService);
                    }
                    else if ((service instanceof SSDPServiceInstance)
                            && (newService instanceof SSDPServiceInstance)) {
                        ((SSDPServiceInstance) service).update((SSDPServiceInstance) newService);
                    }
                    else if ((service instanceof MSFServiceInstance)
                            && (newService instanceof MSFServiceInstance)) {
                        ((MSFServiceInstance) service).update((MSFServiceInstance) newService);
                    }
                    else {
                        Logger.d(LOG_TAG, "SHOULD NOT HAPPEN - unknown service type");
                        // Scary code path, we might have a corrupted
                        // service at this point. Do not proceed
                        return;
                    }

                    // 2.1.3 Update stable variables
                    service.mStorageDeviceMapId = storageID;

                    // The storage map ID was saved before the subclass update and written back
                    // just above. This keeps the storage key stable even when update replaces the
                    // service's fields.
                    service.updateLastActiveTime();

                    shouldUpdateStorage = true;
                }
                else {
                    //
                    // Device is OFF
                    //
                    if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Turning off service = " + service.toShortInlineString());
                    }
                    // Don't replace the service with old service
                    // Just update the onOff value. This is to preserve creationTime on service

                    service.mOnOff = newService.mOnOff;

                }
            }
            else {
                // 2.1b If newService is same as old one, just update the onOff
                if ((service instanceof GoogleCastServiceInstance)
                        && (newService instanceof GoogleCastServiceInstance)) {
                    ((GoogleCastServiceInstance) service).mRouteInfo = ((GoogleCastServiceInstance) newService).mRouteInfo;
                    ((GoogleCastServiceInstance) service).mCastDevice = ((GoogleCastServiceInstance) newService).mCastDevice;
                }

                // An identical service with unchanged status returns here. That skips sibling
                // updates, device updates and storage.
                if (service.mOnOff == newService.mOnOff) {
                    // Oops! Don't update the onOff value to avoid
                    // potentially infinite call recursion loops

                    Logger.w(LOG_TAG, "Received unnecessary service update!");

                    logState();

                    return;
                }

                service.mOnOff = newService.mOnOff;

                // The last active time is refreshed only on a change to ON, not on a change to
                // OFF.
                if (Status.ON == newService.mOnOff) {
                    service.updateLastActiveTime();
                }
            }
        }


        // Sanity Check
        if (null == service.mDeviceInstance) {
            Logger.w(LOG_TAG, "SHOULD NOT HAPPEN: null pointer for service.mDeviceInstance!");
            return;
        }

        // Update other services of this device
        updateOtherServicesOfDevice(service);

        // Services and DeviceCache have been updated.
        // Time to update groups
        updateDeviceInstance(service.mDeviceInstance);

        // Check with storage policy and store if necessary
        if (shouldUpdateStorage && !fromStorage) {
            // Restoring from storage never writes back to storage; only discovery-driven changes
            // do.
            storeServices();
        }

    }

    /**
     * Devices are copied out first because updateDeviceInstance can remove entries and put them
     * back under a different map ID. Iterating the live view could then visit a rekeyed device
     * twice or skip it.
     */
    public void pushFoundDevicesToAllowedDevices() {

        Logger.v(LOG_TAG, "START: Pushing found devices to allowed devices");

        Collection<DeviceInstance> devices = mFoundDevices.values();
        ArrayList<DeviceInstance> copiedDevices = new ArrayList<DeviceInstance>();

        for (DeviceInstance device :  devices) {
            copiedDevices.add(device);
        }

        for (DeviceInstance device : copiedDevices) {
            updateDeviceInstance(device);
        }

        Logger.v(LOG_TAG, "END: Pushing found devices to allowed devices");
    }

    /**
     * Invariant: each device holds at most one service per ServiceType. A known device type
     * accepts only types listed by getAllServices; an UNKNOWN device accepts any type. Returns
     * true only when the service is in mFoundServices and linked to its device.
     */
    private boolean createOrAttachToFoundDevice(ServiceInstance service) {

        if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "IN createOrAttachToFoundDevice");
        }
        if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "DeviceMapID = " + service.mDeviceMapId);
        }
        DeviceInstance device = mFoundDevices.get(service.mDeviceMapId);
        if (null == device) {
            // New device
            device = new DeviceInstance();

            // If service storage ID is already of storage ID format,
            // use the same ID, avoids needing to
            // re-calculate the hash of device ID
            if (service.mDeviceMapId.contains("SMI_")) {
                device.mStorageDeviceMapId = service.mDeviceMapId;
            }
            else {
                // The storage ID is built from the service's unique ID, e.g. "abc" becomes
                // "SMI_abc". IDs already containing "SMI_" are reused unchanged.
                device.mStorageDeviceMapId = "SMI_" + service.mBelsarioUniqueID;
            }

            // 1. Initialize first
            device.mDeviceMapId = service.mDeviceMapId;
            device.mInternalIP = service.mInternalIP;

            // 2. Set storeId
            service.mStorageDeviceMapId = device.mStorageDeviceMapId;

            // 3. Update references

            service.mDeviceInstance = device;

            device.mServices.put(service.mServiceType, service);
            mFoundServices.put(service.mBelsarioUniqueID, service);
            mFoundDevices.put(device.mDeviceMapId, device);

            if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR NEW DEVICE");
            }
        }
        else {
            // Split: New service for existing device
            // Error: Found another service of the same type
            ServiceInstance si = device.mServices.get(service.mServiceType);
            // A second service of the same type is refused and the already attached one is kept.
            if (null != si) {
                if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                    Logger.w(LOG_TAG, "SHOULD RARELY HAPPEN: Found duplicate service!"
                                     + device.toLongString());
                }

                return false;
            }

            // Device != null
            // Error: Found a service that is not compatible with device type
            if (device.mBelsarioDeviceType != DeviceType.UNKNOWN) {
                ServiceType[] services = device.mBelsarioDeviceType.getAllServices();
                boolean serviceTypeExpected = false;
                for (ServiceType st : services) {
                    if (service.mServiceType == st) {
                        serviceTypeExpected = true;
                        break;
                    }
                }

                if (serviceTypeExpected) {
                    // 1. Set storeId to attach service to current device
                    service.mStorageDeviceMapId = device.mStorageDeviceMapId;

                    // 2. Update references
                    service.mDeviceInstance = device;
                    device.mServices.put(service.mServiceType, service);
                    mFoundServices.put(service.mBelsarioUniqueID, service);

                    if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE");
                    }

                }
                else {
                    if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                        Logger.d(LOG_TAG, "SHOULD RARELY HAPPEN: Found unexpected device for service!"
                                  + device.toShortString());

                        Logger.d(LOG_TAG, "ABORTING add of service!" + service.toShortString());
                    }

                    return false;
                }
            }
            else {
                // Device is UNKNOWN - start attaching
                service.mStorageDeviceMapId = device.mStorageDeviceMapId;

                device.mServices.put(service.mServiceType, service);

                // 2. Update references
                service.mDeviceInstance = device;
                mFoundServices.put(service.mBelsarioUniqueID, service);

                if (!mTrackingEnabled || service.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE of UNKNOWN TYPE");
                }
            }
        }

        return true;

    }

    /**
     * The device takes its IP from the updated service. Siblings on another IP are invalidated,
     * moved to the new IP and map ID, and flagged for storage. Siblings on the same IP follow the
     * updated service: it being ON turns OFF or verifying siblings ON, and it being OFF moves ON
     * siblings to verifying.
     */
    private void updateOtherServicesOfDevice(ServiceInstance updatedService) {
        if (!mTrackingEnabled || updatedService.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "IN updateOtherServicesOfDevice");
        }
        // 1. Collect the internal ip to compare with other
        // instances
        updatedService.mDeviceInstance.mInternalIP = updatedService.mInternalIP;

        // 2. Compare the IP address and turn off all the
        // instances with IP address different from current one
        Collection<ServiceInstance> services = updatedService.mDeviceInstance.mServices.values();

        for (ServiceInstance service : services) {
            if (service.mBelsarioUniqueID.equalsIgnoreCase(updatedService.mBelsarioUniqueID)) {
                // Skip the current service we are updating
                continue;
            }

            if (!service.mInternalIP.equalsIgnoreCase(updatedService.mInternalIP)) {
                service.setInvalid();
                service.mDeviceMapId = updatedService.mDeviceMapId;
                service.mInternalIP = updatedService.mInternalIP;
                shouldUpdateStorage = true;
            }
            else {
                // Turn on verifying (fast turn on) of
                // other services
                if (updatedService.isOn() && (service.isOff() || service.isVerifying())) {
                    service.setOn();
                    if (!mTrackingEnabled || updatedService.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Fast turn on for device="
                                + updatedService.mDeviceInstance.mFriendlyName
                                + " | ST="
                                + service.mServiceType.toString()
                                + " due to ST=" + updatedService.mServiceType.toString());
                    }
                }
                else if (updatedService.isOff() && service.isOn()) {
                    // updatedService is off and its sibling is on,
                    // put the sibling to verifying
                    service.setVerifying();
                }
            }
        }

    }

    /**
     * A device with any service ON or verifying is keyed by its IP; otherwise it falls back to its
     * storage ID. Only devices of a known type with their required services reach the allowed
     * list. If controller activation fails, the method returns before that step.
     */
    private void updateDeviceInstance(DeviceInstance device) {

        if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "START updateDeviceInstance");
        }
        device.inferDeviceType();
        device.guessDeviceInfo();

        if (device.anyServiceIsOnOrVerifying()) {
            // 3.1. Update DeviceCache maps
            updateMapIdForDeviceNotOff(device);

            // At this point, we have valid mapIds
            if (DeviceType.UNKNOWN != device.getDeviceType()) {
                if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                    Logger.v(LOG_TAG, "UpdateDeviceInstance: for " + device.toLongString());
                }
                if (device.hasRequiredServices()) {
                   if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                       Logger.v(LOG_TAG, "UpdateDeviceInstance: hasRequiredServices=true");
                   }
                    // Extract all relevant device info
                    device.inferDeviceInfo();
                    if (device.requiredServicesAreValid()) {
                       if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                           Logger.v(LOG_TAG, "UpdateDeviceInstance: requiredServicesAreValid=true");
                       }
                        // 3.2. Bring/keep group online
                        device.setOn();

                        if(BelsarioContext.getInstance().isSDKActive()) {
                            boolean activated = device.setController();
                            // Metrics are reported only while mPowerOnCount is 1, 2 or 3. From the
                            // fourth power-on onward nothing is reported.
                            if(device.mPowerOnCount <= 3) {
                                // record device discovered only if we have discovered it clearly
                                // and not by due to being near any boundary condition
                                MetricsAdapter.newDeviceDiscovered(device);
                            }

                            if (!activated) {
                                // 3.8.1 Do not turn on this group if
                                // activation failed
                                if (device.mBelsarioDeviceType == mTrackingDeviceType) {
                                    Logger.v(LOG_TAG, "updateDeviceInstance: setController returned false");
                                }


                                return;
                            }
                        }
                    }
                    else {
                        // A device whose required services are not valid is turned off but still
                        // passed to updateAllowedDevices below, so it can stay listed as off.
                        turnOffDevice(device);
                    }

                    if(BelsarioContext.getInstance().isSDKActive()) {
                        if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                            Logger.v(LOG_TAG, "updateDeviceInstance: adding to allowed devices");
                        }
                        // Add this extracted and updated group to list of allowed
                        // groups.
                        updateAllowedDevices(device);
                    }
                }
            }
            else {
                // Device type is still unknown
                if(BelsarioContext.getInstance().isSDKActive()) {
                    MetricsAdapter.newDeviceDiscovered(device);
                }
            }
        }
        else {
            updateMapIdForDeviceOff(device);

            // If device is unknown, we have no way to identify it

            if (DeviceType.UNKNOWN != device.getDeviceType()) {
                if (device.hasRequiredServices()) {
                    // Extract all relevant device info - storage
                    device.inferDeviceInfo();
                    turnOffDevice(device);
                    if(BelsarioContext.getInstance().isSDKActive()) {
                        updateAllowedDevices(device);
                    }
                }
            }
        }

        Logger.v(LOG_TAG, "END updateDeviceInstance");
    }

    private void turnOffDevice(DeviceInstance device) {
        device.setOff();
        device.removeController();
    }

    /**
     * Removal uses the current map ID, so it must run before any rekeying. mUIAllowedDevices is
     * not touched here; it follows on the next notification.
     */
    private void removeDeviceAndServices(DeviceInstance device) {
        // 1. Remove it from allowed and found devices
        mAllowedDevices.remove(device);
        mFoundDevices.remove(device.mDeviceMapId);
        // 2. Remove the services
        for (ServiceInstance service : device.mServices.values()) {
            mFoundServices.remove(service.mBelsarioUniqueID);
        }
    }

    // <---- Mapping management ---->
    private void updateMapIdForDeviceNotOff(DeviceInstance device) {

        // Update mapIds of device as well as services
        // Unconditionally change deviceCache map and storage map IDs to
        // internal IP, if required
        // This is important, as it will make sure we restore IP
        // addresses on quick start
        if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "IN updateMapIdForDeviceNotOff");
        }
        if (!hasConsistentIDs(device)) {
            Logger.d(LOG_TAG, "SHOULD NOT HAPPEN - inconsistent IDs");
        }

        // The old non-IP key is removed before rekeying, so a device restored under its storage ID
        // does not stay listed twice.
        if (!device.mDeviceMapId.equalsIgnoreCase(device.mInternalIP)) {
            if (mFoundDevices.containsKey(device.mDeviceMapId)) {
                // Remove group for old key from map, make sure
                // devices from storage are removed
                mFoundDevices.remove(device.mDeviceMapId);
            }
        }

        // Change map ID to IP address
        device.setIPAsDeviceMapID();

        Collection<ServiceInstance> services = device.mServices.values();
        for (ServiceInstance service : services) {
            service.setIPAsDeviceMapID();
        }

        // See if we already in-system device
        DeviceInstance currentDevice = mFoundDevices.get(device.mDeviceMapId);

        if (null == currentDevice) {
            // This is the only device with this device IP address
            mFoundDevices.put(device.mDeviceMapId, device);
        }
        else if (currentDevice != device) {
            // This is a different device with the same deviceMapID
            if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
                Logger.v(LOG_TAG, "Dealing with collision by turning off device");
            }
            // Under this situation:
            // 1) Turn off the current device, and services
            // 2) Also turn off the controller

            currentDevice.setOff();
            // Collision rule: only one device may hold an IP map ID. The previous holder is forced
            // off, its services are made INVALID and its controller is removed. It is then moved
            // back to its storage ID so it stays findable.
            Collection<ServiceInstance> deviceServices = currentDevice.mServices.values();
            for (ServiceInstance service : deviceServices) {
                service.setInvalid();
            }

            // The rekeying below first removes whatever sits under currentDevice's map ID, which
            // is the shared IP key. It must therefore run before the new device is put under that
            // key. If the order were reversed, the new device would be removed from mFoundDevices
            // again.
            currentDevice.removeController();

            // Update current device with storage IDs
            // Since current device is off when this is called, this
            // will unconditionally update current device storage IDs
            // to avoid collisions
            updateMapIdForDeviceOff(currentDevice);

            // Updating UI for the removed item so that it won't be
            // displayed.
            if(BelsarioContext.getInstance().isSDKActive()){
                updateAllowedDevices(currentDevice);
            }


            // Now assign our current device with current map id
            mFoundDevices.put(device.mDeviceMapId, device);
        }
    }

    /**
     * Does nothing when the map ID already equals the storage ID, compared ignoring case.
     * Otherwise the device and all its services switch to storage IDs and the device is put under
     * that key, replacing any entry there.
     */
    private void updateMapIdForDeviceOff(DeviceInstance device) {
        if (!mTrackingEnabled || device.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "IN updateMapIdForDeviceOff ");
        }
        // Only proceed if the map ID differs from the storage ID
        if (!device.mDeviceMapId.equalsIgnoreCase(device.mStorageDeviceMapId)) {
            // Need to make sure the when you recover services from
            // storage, you remove them from mFoundDevices if
            // deviceMapId and storageDeviceId are different
            mFoundDevices.remove(device.mDeviceMapId);

            device.mDeviceMapId = device.mStorageDeviceMapId;
            Collection<ServiceInstance> services = device.mServices.values();
            for (ServiceInstance service : services) {
                service.mDeviceMapId = service.mStorageDeviceMapId;
            }

            mFoundDevices.put(device.mDeviceMapId, device);
        }

    }

    /**
     * Only devices allowed by config are considered. An off device that cannot be stored is
     * dropped from every cache; otherwise it is added once. Listeners are notified even when the
     * list did not change.
     */
    @VisibleForTesting
    public void updateAllowedDevices(DeviceInstance device) {
        if (device.isAllowedByConfig()) {
            // If the device cannot be stored
            // remove it from the cache
            // and don't add back to allowed devices
            // if device was OFF
            if (device.isOff() && !canStoreDeviceInstance(device)) {
                removeDeviceAndServices(device);
            }
            else if (!mAllowedDevices.contains(device)) {
                // Otherwise add to allowed device
                mAllowedDevices.add(device);
            }

            // notify UI listener
            notifyAllowedDeviceListChange(device);
        }

        logState();
    }

    /**
     * The copy is taken on the calling thread, so the UI sees mAllowedDevices as it was at call
     * time. mUIAllowedDevices is only ever replaced, never changed in place, and only inside this
     * UI-thread runnable.
     */
    private void notifyAllowedDeviceListChange(final DeviceInstance device) {
        final ArrayList<DeviceInstance> tempList = new ArrayList<DeviceInstance>(mAllowedDevices);
        // Make sure the notification happens on UI thread always

        AsyncManager.runOnUI(new Runnable() {

            @Override
            public void run() {
                mUIAllowedDevices = tempList;
                try {
                    // Any exception from sorting is only logged, and the list is broadcast anyway.
                    Collections.sort(mUIAllowedDevices);
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }

                Intent intent = new Intent("tv.belsario.action.DEVICE_CACHE_CHANGED");

                // With a null device, as from uninit or testClear, the broadcast carries no device
                // ID extra.
                if (null != device) {
                    String deviceID = device.mBelsarioUniqueDeviceID;

                    intent.putExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID", deviceID);
                }

                LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * All services must share the device's storage ID and IP, compared ignoring case. A device
     * with no services passes. The result is only logged.
     */
    private boolean hasConsistentIDs(DeviceInstance device) {
        String storageMapId = device.mStorageDeviceMapId;
        String internalIP = device.mInternalIP;
        Collection<ServiceInstance> services = device.mServices.values();

        for (ServiceInstance service : services) {
            if (!service.mStorageDeviceMapId.equalsIgnoreCase(storageMapId)) {
                return false;
            }

            if (!service.mInternalIP.equalsIgnoreCase(internalIP)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unknown service types and BAD_DEVICE services are refused. A known device type decides
     * through canAttachServiceType. An unknown device type is accepted with a warning.
     */
    private boolean isRequiredServiceUpdate(ServiceInstance instance) {

        ServiceType serviceType = instance.mServiceType;
        if (serviceType == ServiceType.UNKNOWN) {
            Logger.w(LOG_TAG, "Should not happen! Received service update with unknown type!");

            return false;
        }

        DeviceType deviceType = instance.inferDeviceType();
        if (deviceType.equals(DeviceType.BAD_DEVICE)) {
            // Discard BAD_DEVICE services
            Logger.w(LOG_TAG, "Discarding service with BAD_DEVICE type: " + instance.toShortString());
            return false;
        }
        else if (deviceType != DeviceType.UNKNOWN) {
            // For a known device type, check if
            // we actually need this service type
            boolean isRequired = deviceType.canAttachServiceType(instance.mServiceType);

            if (!isRequired && (!mTrackingEnabled || instance.mServiceType == mTrackingServiceType)) {
                Logger.v(LOG_TAG, "Found a service not really required:" + instance.mFriendlyName + " " + instance.mManufacturer + " " + instance.mInternalIP);
                Logger.v(LOG_TAG, "Found a service not really required: DEV=" + deviceType + " SERV=" + serviceType);
            }

            return isRequired;
        }
        else {
            // Log this as a warning, it should not happen
            Logger.w(LOG_TAG, "isRequiredServiceUpdate() - = " + instance.mFriendlyName + " - "
                    + serviceType);
        }

        return true;
    }

    // <-- Persistence --> //

    private static int round = 0;

    /**
     * Two maps keyed by unique ID, one holding the JSON and one the type name, are handed to
     * BelsarioStorage under mStorageId.
     */
    void storeServices() {

        if (!canStoreServices()) {
            Logger.w(LOG_TAG, "Unable to store services, BSSID is unavailable");
            return;
        }

        // Pre-increment, so the Begin and End lines of one run show the same round number.
        Logger.d("BelsarioStorage", "=== Begin StoreServices [" + ++round + "]  BSSID = " + mStorageId + "===");

        HashMap<String, String> serviceDetails = new HashMap<String, String>();
        HashMap<String, String> serviceType = new HashMap<String, String>();

        // Based on device store policy, store services
        for (DeviceInstance di : mFoundDevices.values()) {
            if (canStoreDeviceInstance(di)) {
                // Store the device, and all its services
                Logger.d("BelsarioStorage", "SAVING device : " + di.mBelsarioDeviceType.toString() + " | " + di.mFriendlyName + " | " + di.mStorageDeviceMapId);
                Collection<ServiceInstance> services = di.mServices.values();

                for (ServiceInstance si : services) {
                    String json = si.toJSON();
                    serviceDetails.put(si.mBelsarioUniqueID, json);
                    serviceType.put(si.mBelsarioUniqueID, si.mServiceType.toString());
                    Logger.d("BelsarioStorage", "SAVING service: " + si.mServiceType.toString() + " | " + si.mStorageDeviceMapId);
                }
            }
            else {
                Logger.d("BelsarioStorage", "SKIPPING device : " + di.mBelsarioDeviceType.toString() + " | " + di.mFriendlyName + " | " + di.mStorageDeviceMapId);
            }
        }

        BelsarioStorage.putServiceTypeAndDetails(mStorageId, serviceDetails, serviceType);

        Logger.d("BelsarioStorage", "=== End StoreServices [" + round + "]  BSSID = " + mStorageId + "===");
    }

    // ---- Restoration from storage

    private void readStoredServices() {

        if (!canStoreServices()) {
            Logger.w(LOG_TAG, "Unable to read stored services, BSSID is unavailable");
            return;
        }

        Logger.d("BelsarioStorage", "=== Begin ReadServices: BSSID = + " + mStorageId + " ===");

        // Types and details are parallel lists paired by index. Both must be in the same order,
        // and the details list must have at least as many entries as the types list.
        ArrayList<ServiceType> serviceTypes = BelsarioStorage.getServiceTypes(mStorageId);
        ArrayList<String> serviceDetails = BelsarioStorage.getServiceDetails(mStorageId);

        if (null != serviceTypes && null != serviceDetails) {
            for (int i = 0; i < serviceTypes.size(); i++) {
                ServiceType type = serviceTypes.get(i);
                String details = serviceDetails.get(i);
                ServiceInstance si = null;

                // Create instance of ServiceType
                if (type.hasSSDPScanner()) {
                    si = new SSDPServiceInstance();
                }
                else if (type == ServiceType.SAMSUNG_MSF) {
                    si = new MSFServiceInstance();
                }
                else if (type == ServiceType.GOOGLECAST) {
                    si = new GoogleCastServiceInstance();
                }

                if (null == si) {
                    Logger.d("BelsarioStorage", "SHOULD NOT HAPPEN -- null instance");
                    continue;
                }

                // Restore persisted service
                si.fromJSON(details);

                // Restored services start OFF, and non-FastON types start INVALID, so nothing
                // restored looks live until discovery confirms it. The map ID then becomes the
                // storage ID, matching the keys created for off devices.
                si.setOff();
                // Modify the service for support of quick-verification
                // Required for non-FastON services
                if (!si.mServiceType.supportsFastON()) {
                    si.setInvalid();
                }

                // Modify the service for support of locatability
                si.setStorageIDAsDeviceMapID();

                // need to re-assign deviceMapID and create
                // device if necessary
                // call this only if service is < 30 days old
                Logger.v("BelsarioStorage", "Recovered service (" + i + ")\n"
                                 + si.toShortString());

                // 2592000000 ms = 30 × 24 × 3600 × 1000, which is 30 days. A service inactive for
                // exactly 30 days is still restored.
                if (si.timeSinceLastActivity() <= 2592000000L) {
                    updateService(si, true);
                }
                else {
                    Logger.w("BelsarioStorage", "Ignoring service older than 60 days!"
                            + si.toShortString());
                }
            }
        }

        Logger.d("BelsarioStorage", "=== End ReadServices: BSSID = + " + mStorageId + " ===");

    }

    private boolean canStoreServices() {
        return false;
    }

    private boolean canStoreDeviceInstance(DeviceInstance device) {
        return false;
    }

    public void logState() {

        // Log information about services

        Logger.i(LOG_TAG, "=================================");
        Logger.i(LOG_TAG, "Device Cache: SDKActive="+ BelsarioContext.getInstance().isSDKActive());
        Logger.i(LOG_TAG, "=================================");

        String servicesHeader = String.format("%-2s %-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
          "#", "STA", "FRIENDLY NAME", "TYPE",  "MANUFACTURER",  "MODEL NAME",  "MODEL NUMBER",
          "IP ADDRESS",  "STORAGE ID",  "MAP ID",  "Service UUID");
        Logger.i(LOG_TAG, servicesHeader);

        Logger.i(LOG_TAG, "-----------------------------------------------------------------");
        Logger.i(LOG_TAG, "Services (" + mFoundServices.size() + ")");
        Logger.i(LOG_TAG, "-----------------------------------------------------------------");

        int i = 0;
        for (ServiceInstance si : mFoundServices.values()) {
            Logger.i(LOG_TAG, String.format("%02d %s", ++i, si.toShortString()));
        }

        Logger.i(LOG_TAG, "---------------------------------");
        Logger.i(LOG_TAG, "All Devices (" + mFoundDevices.size() + ")");
        Logger.i(LOG_TAG, "---------------------------------");
        i = 0;
        for (DeviceInstance di : mFoundDevices.values()) {
            Logger.i(LOG_TAG, String.format("%02d %s", ++i, di.toShortString()));
        }

        // Log information about devices
        Logger.i(LOG_TAG, "---------------------------------");
        Logger.i(LOG_TAG, "Allowed Devices (" + mAllowedDevices.size() + ")");
        Logger.i(LOG_TAG, "---------------------------------");
        i = 0;
        for (DeviceInstance adi : mAllowedDevices) {
            Logger.i(LOG_TAG, String.format("%02d %s", ++i, adi.toShortString()));
        }

        Logger.i(LOG_TAG, "=================================");
        Logger.i(LOG_TAG, "\n");

        // Log Performance
        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", "Device Cache Performance (" + mAllowedDevices.size() + ")");
        Logger.i("PerformanceTesting", "---------------------------------------------------------");

        String output;

        output = String.format("%-3s %-20s %-8s %-8s %-8s %-8s %-12s %-12s\n",
                "STA", "FRIENDLY NAME", "T2ON_W", "T2ON_S",  "T2OFF_W",  "T2OFF_S",  "T2OFF_BELKIN",  "T2ON_BELKIN");

        Logger.i("PerformanceTesting", output);
        Logger.i("PerformanceTesting", "---------------------------------------------------------");

        for (DeviceInstance adi : mAllowedDevices) {
            Logger.i("PerformanceTesting", adi.toShortPerformanceString());
        }

        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", "\n");
    }
}
