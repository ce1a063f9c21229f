package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;

import androidx.annotation.NonNull;

import tv.belsario.model.types.services.ServiceInstance;

/**
 * Class {@link NsdServiceInfoParser} represents an object that can build {@link ServiceInstance}
 * using {@link NsdServiceInfo} instances.
 */
public interface NsdServiceInfoParser<T extends ServiceInstance> {

    /**
     * Always returns an instance. Only the factory returns null, and only for service types it has
     * no parser for.
     */
    @NonNull T parse(@NonNull NsdServiceInfo nsdServiceInfo);
}
