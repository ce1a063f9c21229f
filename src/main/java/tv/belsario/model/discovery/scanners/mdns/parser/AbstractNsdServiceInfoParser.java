/*
 * Template for building a ServiceInstance from a resolved NsdServiceInfo. parse asks the subclass
 * for a typed instance with its fixed fields, fills identity fields from the host and service
 * name, and on API 21 and later lets the subclass read the TXT attributes, which can overwrite
 * those identity fields.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import tv.belsario.model.types.services.ServiceInstance;

abstract class AbstractNsdServiceInfoParser<T extends ServiceInstance> implements NsdServiceInfoParser {

    @NonNull
    @Override
    public T parse(@NonNull NsdServiceInfo nsdServiceInfo) {
        T instance = createServiceInstance();

        // Identity fields need API 16 and getAttributes needs API 21; below 21 the instance
        // carries only identity fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            updateIdentifierAttributes(instance, nsdServiceInfo);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, byte[]> attributes = nsdServiceInfo.getAttributes();
            if (null != attributes) {
                readAttributes(attributes, instance);
            }
        }

        return instance;
    }

    @NonNull
    abstract T createServiceInstance();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void updateIdentifierAttributes(@NonNull ServiceInstance serviceInstance, @NonNull NsdServiceInfo nsdServiceInfo) {
        // The service name seeds device ID, friendly name and unique ID until subclass attributes
        // replace them; setIPAsDeviceMapID runs after the address is set so it sees the new value.
        serviceInstance.mInternalIP = nsdServiceInfo.getHost().getHostAddress();
        serviceInstance.setIPAsDeviceMapID();
        serviceInstance.mDeviceID = nsdServiceInfo.getServiceName();
        serviceInstance.mFriendlyName = nsdServiceInfo.getServiceName();
        serviceInstance.mBelsarioUniqueID = nsdServiceInfo.getServiceName();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    abstract void readAttributes(@NonNull Map<String, byte[]> attributes, @NonNull T instance);

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected String readAttribute(@NonNull String key, @NonNull Map<String, byte[]> attributes) {
        try {
            // A missing key or a null value makes the String constructor throw, so the result is
            // "UNKNOWN" instead of an exception; subclasses check containsKey first, so in
            // practice this covers keys mapped to null.
            return new String(attributes.get(key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }
}
