/*
 * Builds an MdnsServiceInstance with a fixed service type, type name and manufacturer. It changes
 * the base identity step so that the device map ID carries a suffix. It then reads five TXT keys
 * into the identity, MAC, serial, model and version fields, leaving earlier values wherever a key
 * is absent.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Map;

import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;

class VizioCastServiceInfoParser extends AbstractNsdServiceInfoParser<MdnsServiceInstance> {

    private static final String KEY_CID = "cid";
    private static final String KEY_ETHERNET_MAC = "eth";
    private static final String KEY_WIFI_MAC = "wifi";
    private static final String KEY_MODEL = "mdl";
    private static final String KEY_MODEL_VERSION = "mver";

    @NonNull
    @Override
    MdnsServiceInstance createServiceInstance() {
        MdnsServiceInstance instance = new MdnsServiceInstance();
        instance.mServiceType = ServiceType.VIZIOCAST;
        instance.mDeviceServiceType = ServiceType.VIZIOCAST.name();
        instance.mManufacturer = "Vizio";
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void updateIdentifierAttributes(@NonNull ServiceInstance serviceInstance, @NonNull NsdServiceInfo nsdServiceInfo) {
        // The base call sets the address and map ID first; the address is then suffixed and
        // setIPAsDeviceMapID runs again so the map ID uses the new value, so an address A becomes
        // A-VIZIO_SMARTCAST. mInternalIP keeps the suffix afterwards.
        super.updateIdentifierAttributes(serviceInstance, nsdServiceInfo);
        // Suffix the IP so that the device map ID differs from other services on the same host
        serviceInstance.mInternalIP = serviceInstance.mInternalIP + "-VIZIO_SMARTCAST";
        serviceInstance.setIPAsDeviceMapID();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    void readAttributes(@NonNull Map<String, byte[]> attributes, @NonNull MdnsServiceInstance serviceInstance) {
        if (attributes.containsKey(KEY_CID)) {
            // A cid value X gives device ID and unique ID "mdns:X"; a cid key mapped to null gives
            // "mdns:UNKNOWN".
            String deviceID = "mdns:" + readAttribute(KEY_CID, attributes);
            serviceInstance.mDeviceID = deviceID;
            serviceInstance.mBelsarioUniqueID = deviceID;
        }
        // The ethernet value fills the MAC field, while the wifi value goes into the serial number
        // field.
        if (attributes.containsKey(KEY_ETHERNET_MAC)) {
            serviceInstance.mMACAddress = readAttribute(KEY_ETHERNET_MAC, attributes);
        }
        if (attributes.containsKey(KEY_WIFI_MAC)) {
            serviceInstance.mSerialNumber = readAttribute(KEY_WIFI_MAC, attributes);
        }
        if (attributes.containsKey(KEY_MODEL)) {
            serviceInstance.mModelName = readAttribute(KEY_MODEL, attributes);
        }
        if (attributes.containsKey(KEY_MODEL_VERSION)) {
            serviceInstance.mDeviceVersion = readAttribute(KEY_MODEL_VERSION, attributes);
        }
    }
}
