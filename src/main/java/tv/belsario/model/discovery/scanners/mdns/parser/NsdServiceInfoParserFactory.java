/*
 * Maps a resolved service's type string to a parser and runs it, caching parsers per type in a
 * static map. parse looks the type up under the class lock, builds a parser on a miss, stores it
 * and parses. Types that match none of the three known search targets yield null and are never
 * cached.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;

/**
 * Class {@link NsdServiceInfoParserFactory} represents a factory to create {@link
 * NsdServiceInfoParser} instances for different service types.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class NsdServiceInfoParserFactory {

    @VisibleForTesting
    static final Map<String, NsdServiceInfoParser> parserMap = new HashMap<>();

    @Nullable
    public static ServiceInstance parse(@NonNull NsdServiceInfo nsdServiceInfo) {
        // Matching is exact string equality, so callers must pass the type as seen at discovery.
        String serviceType = nsdServiceInfo.getServiceType();

        NsdServiceInfoParser parser = getParser(serviceType);
        if (null != parser) {
            return parser.parse(nsdServiceInfo);
        } else {
            // On a miss for an unknown type nothing is stored, so createParser runs again on every
            // such call.
            parser = createParser(serviceType);
            if (null != parser) {
                storeParser(serviceType, parser);
                return parser.parse(nsdServiceInfo);
            }
        }

        return null;
    }

    @Nullable
    private static synchronized NsdServiceInfoParser getParser(@NonNull String serviceType) {
        return parserMap.get(serviceType);
    }

    private static synchronized void storeParser(@NonNull String serviceType, @NonNull NsdServiceInfoParser parser) {
        parserMap.put(serviceType, parser);
    }

    @Nullable
    @VisibleForTesting
    static NsdServiceInfoParser createParser(@NonNull String serviceType) {
        NsdServiceInfoParser parser = null;

        // The constant is the receiver of equals, so a null type matches nothing and returns null.
        if (ServiceType.AIRPLAY.searchTarget.equals(serviceType)) {
            parser = new AirPlayServiceInfoParser();
        } else if (ServiceType.TIVO.searchTarget.equals(serviceType)) {
            parser = new TivoServiceInfoParser();
        } else if (ServiceType.VIZIOCAST.searchTarget.equals(serviceType)) {
            parser = new VizioCastServiceInfoParser();
        }

        return parser;
    }
}
