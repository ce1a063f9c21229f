/*
 * Builds an MdnsServiceInstance with a fixed service type, type name and manufacturer, then fills
 * identity and model name from the TSN and platformName TXT keys when present. Keys that are
 * absent leave the values the base class derived from the service name.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Map;

import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.ServiceType;

class TivoServiceInfoParser extends AbstractNsdServiceInfoParser<MdnsServiceInstance> {

    private static final String KEY_PLATFORM = "platformName";
    private static final String KEY_TSN = "TSN";

    @NonNull
    @Override
    MdnsServiceInstance createServiceInstance() {
        MdnsServiceInstance instance = new MdnsServiceInstance();
        instance.mServiceType = ServiceType.TIVO;
        instance.mDeviceServiceType = ServiceType.TIVO.name();
        instance.mManufacturer = "Tivo";
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    void readAttributes(@NonNull Map<String, byte[]> attributes, @NonNull MdnsServiceInstance serviceInstance) {

        // The TSN value becomes device ID, serial number and unique ID, replacing the service-name
        // values set by the base class.
        if (attributes.containsKey(KEY_TSN)) {
            String tsn = readAttribute(KEY_TSN, attributes);
            serviceInstance.mDeviceID = tsn;
            serviceInstance.mSerialNumber = tsn;
            serviceInstance.mBelsarioUniqueID = tsn;
        }
        if (attributes.containsKey(KEY_PLATFORM)) {
            // Only the model name is filled; this parser sets no model number or device version.
            serviceInstance.mModelName = readAttribute(KEY_PLATFORM, attributes);
        }
    }
}
