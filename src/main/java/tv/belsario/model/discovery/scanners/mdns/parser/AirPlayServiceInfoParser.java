/*
 * Builds an MdnsServiceInstance whose service type, type name and manufacturer are fixed
 * constants, then overwrites identity and model fields from the deviceid, model and osvers TXT
 * keys when they are present. Absent keys leave the values the base class derived from the service
 * name.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Map;

import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.ServiceType;

class AirPlayServiceInfoParser extends AbstractNsdServiceInfoParser<MdnsServiceInstance> {

    private static final String KEY_OS_VERSION = "osvers";
    private static final String KEY_MODEL = "model";
    private static final String KEY_DEVICE_ID = "deviceid";

    @NonNull
    @Override
    MdnsServiceInstance createServiceInstance() {
        MdnsServiceInstance instance = new MdnsServiceInstance();
        instance.mServiceType = ServiceType.AIRPLAY;
        instance.mDeviceServiceType = ServiceType.AIRPLAY.name();
        instance.mManufacturer = "Apple";
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    void readAttributes(@NonNull Map<String, byte[]> attributes, @NonNull MdnsServiceInstance serviceInstance) {
        // deviceid replaces the service-name device ID and unique ID set by the base class and
        // also fills the MAC address, so all three carry the same string.
        if (attributes.containsKey(KEY_DEVICE_ID)) {
            String deviceId = readAttribute(KEY_DEVICE_ID, attributes);
            serviceInstance.mDeviceID = deviceId;
            serviceInstance.mMACAddress = deviceId;
            serviceInstance.mBelsarioUniqueID = deviceId;
        }
        // One value fills both model name and model number.
        if (attributes.containsKey(KEY_MODEL)) {
            String model = readAttribute(KEY_MODEL, attributes);
            serviceInstance.mModelName = model;
            serviceInstance.mModelNumber = model;
        }
        if (attributes.containsKey(KEY_OS_VERSION)) {
            serviceInstance.mDeviceVersion = readAttribute(KEY_OS_VERSION, attributes);
        }
    }

}
