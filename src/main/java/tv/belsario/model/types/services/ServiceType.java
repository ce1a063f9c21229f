package tv.belsario.model.types.services;

/**
 * Kinds of service that discovery finds on a TV. The names are stored (valueOf), so they must not
 * be renamed.
 * <ul>
 * <li>searchTarget: the DNS-SD type that the mDNS scanner browses. It ends with a dot because
 * Android reports the types of found services in that form and the parsers compare exactly.</li>
 * <li>hasSSDPScanner: found by the SSDP scanner, so its instances are SSDPServiceInstances.</li>
 * <li>supportsFastON: its scanner re-verifies it, so a stored copy may be turned on from a
 * sibling service; a stored service of another type starts INVALID.</li>
 * </ul>
 */
public enum ServiceType {

    UNKNOWN(null, false, false),

    // SSDP
    UPNP_ROOT(null, true, true),
    DIAL(null, true, true),
    ECP(null, true, true),
    SONY_IRCC(null, true, true),
    SONY_SCALAR_WEB_API(null, true, true),
    LG_WEBOS(null, true, true),
    AV_TRANSPORT(null, true, true),
    CONNECTION_MANAGER(null, true, true),
    MEDIA_RENDERER(null, true, true),
    RENDERING_CONTROL(null, true, true),
    WAN_DEVICE(null, true, true),
    WIFI_DEVICE(null, true, true),

    // LG NetCast UDAP, made by the NetCast controller from the MEDIA_RENDERER service
    UDAP(null, false, false),

    // Samsung MSF
    SAMSUNG_MSF(null, false, true),

    // Google Cast (MediaRouter)
    GOOGLECAST(null, false, false),

    // mDNS
    VIZIOCAST("_viziocast._tcp.", false, false),
    AIRPLAY("_airplay._tcp.", false, false),
    TIVO("_tivo-device._tcp.", false, false),

    // Test devices
    TEST(null, false, false);

    public final String searchTarget;
    private final boolean mHasSSDPScanner;
    private final boolean mSupportsFastON;

    ServiceType(String searchTarget, boolean hasSSDPScanner, boolean supportsFastON) {
        this.searchTarget = searchTarget;
        mHasSSDPScanner = hasSSDPScanner;
        mSupportsFastON = supportsFastON;
    }

    public boolean hasSSDPScanner() {
        return mHasSSDPScanner;
    }

    public boolean supportsFastON() {
        return mSupportsFastON;
    }
}
