/*
 * Holds one service announced over SSDP, built from the search target, IP, server string, USN and
 * description XML URL. The constructor maps the search target to a ServiceType and tags WAN and
 * WIFI device IPs with a suffix before the IP is used as the device map id. inferDeviceType then
 * chooses a DeviceType from the service type together with the manufacturer, model and description
 * fields held by ServiceInstance. update, getComparisonKey, isSameBasedOnMulticastResponse and the
 * JSON and string methods extend the base class with the SSDP fields.
 */
package tv.belsario.model.types.services;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class SSDPServiceInstance extends ServiceInstance {
    public static final String LOG_TAG = SSDPServiceInstance.class.getSimpleName();

    // JSON fields
    private static final String SEARCH_TARGET = "searchTarget";
    private static final String USN = "usn";
    private static final String XML_URL = "xmlURL";
    private static final String SERVICE_XML = "serviceXML";
    private static final String SERVER = "server";
    private static final String CONTROL_URL = "controlURL";

    // Instance info
    public String mSearchTarget;
    public String mUSN;
    public String mXMLURL;
    public String mServer;
    public String mControlURL;
    public String mServiceXML;

    public SSDPServiceInstance(String searchTarget, String ip, String server, String uniqueServiceName, String xmlURL) {

        mBelsarioUniqueID = uniqueServiceName;
        mDeviceID = mBelsarioUniqueID;	// at the time of ssdp, lets assume that the DID and USN are same

        // Each test is an exact match that ignores case, and the first equal target wins; any
        // other target is logged and typed UNKNOWN, which makes inferDeviceType return UNKNOWN.
        if (searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1"))
            mServiceType = ServiceType.DIAL;
        else if (searchTarget.equalsIgnoreCase("roku:ecp"))
            mServiceType = ServiceType.ECP;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-sony-com:service:IRCC:1"))
            mServiceType = ServiceType.SONY_IRCC;
        else if (searchTarget.equalsIgnoreCase("urn:lge-com:service:webos-second-screen:1"))
            mServiceType = ServiceType.LG_WEBOS;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1"))
            mServiceType = ServiceType.SONY_SCALAR_WEB_API;
        else if (searchTarget.equalsIgnoreCase("upnp:rootdevice"))
            mServiceType = ServiceType.UPNP_ROOT;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1"))
            mServiceType = ServiceType.AV_TRANSPORT;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1"))
            mServiceType = ServiceType.CONNECTION_MANAGER;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-upnp-org:device:MediaRenderer:1"))
            mServiceType = ServiceType.MEDIA_RENDERER;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1"))
            mServiceType = ServiceType.RENDERING_CONTROL;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-upnp-org:device:WANDevice:1"))
            mServiceType = ServiceType.WAN_DEVICE;
        else if (searchTarget.equalsIgnoreCase("urn:schemas-wifialliance-org:device:WFADevice:1"))
            mServiceType = ServiceType.WIFI_DEVICE;
        else {
            Logger.v(LOG_TAG, "Unknown SSDP Service type " + searchTarget);
            mServiceType = ServiceType.UNKNOWN;
        }


        mInternalIP = ip;
        // The suffix is added before setIPAsDeviceMapID runs, so that call sees the tagged value;
        // for example, an ip X of a WAN device is stored as X-WAN.
        if (mServiceType == ServiceType.WAN_DEVICE)
            mInternalIP = mInternalIP + "-WAN";
        else if (mServiceType == ServiceType.WIFI_DEVICE)
            mInternalIP = mInternalIP + "-WIFI";
        setIPAsDeviceMapID();
        mSearchTarget = searchTarget;
        mServer = server;
        mUSN = uniqueServiceName;
        mXMLURL = xmlURL;
        mServiceXML = UNKNOWN;
        mControlURL = UNKNOWN;
    }

	/**
	 * Placeholder with UNKNOWN strings and a null IP.
	 */
	public SSDPServiceInstance() {
        this(UNKNOWN, null, UNKNOWN, UNKNOWN, UNKNOWN);
    }

    /**
     * Copy constructor: every field is filled from other through update.
     */
    public SSDPServiceInstance (SSDPServiceInstance other)
    {
        update(other);
    }

    /**
     * Base fields are copied first, then all six SSDP fields, including mServiceXML, which the
     * JSON methods leave out.
     */
    public void update(SSDPServiceInstance other) {
        super.update(other);

        mSearchTarget = other.mSearchTarget;
        mUSN = other.mUSN;
        mXMLURL = other.mXMLURL;
        mServer = other.mServer;
        mServiceXML = other.mServiceXML;
        mControlURL = other.mControlURL;
    }

    protected String getComparisonKey() {
        String superKey = super.getComparisonKey();

        // Only the XML URL and the control URL are added to the base key; search target, USN and
        // server do not affect it.
        String key = String.format("%s %s %s", superKey,
                mXMLURL,
                mControlURL);

        return key;
    }

    public boolean isSameBasedOnMulticastResponse (SSDPServiceInstance other)
    {
        Logger.v(LOG_TAG, "USN=" + mUSN + " other USN=" + other.mUSN);
        // Type, XML URL and IP must match ignoring case, and either the full USNs match or this
        // instance's short USN equals the other's full USN. The test is one-directional, because
        // other.getShortUSN is never consulted.
        if (  mServiceType == other.mServiceType
                && (   mUSN.equalsIgnoreCase(other.mUSN)
                    || getShortUSN().equalsIgnoreCase(other.mUSN))
                && mXMLURL.equalsIgnoreCase(other.mXMLURL)
                && mInternalIP.equalsIgnoreCase(other.mInternalIP)) {

            return true;
        }
        return false;
    }


    @Override
    public void setIPAsDeviceMapID() {
        super.setIPAsDeviceMapID();

    }

    public String getShortUSN()
    {
        // The split only checks that the second colon-separated part has at least 32 characters;
        // the result is cut from the whole USN at index 29 and prefixed with uuid:. Example: for
        // uuid: followed by 32 characters, index 29 lands on the 25th of them, so the result is
        // uuid: plus the last 8 of those characters and whatever follows. Fewer than two parts, or
        // a shorter second part, yields NONE.
        String parts[] = mUSN.split(":");
        if (parts.length < 2 || parts[1].length() < 32) {
            return "NONE";
        }

        return "uuid:" + mUSN.substring(29, mUSN.length());
    }

    @Override
    public DeviceType inferDeviceType() {
        // UNKNOWN is handled before the switch; types with no case, such as UPNP_ROOT or
        // AV_TRANSPORT, reach default and also give UNKNOWN.
        if (mServiceType == ServiceType.UNKNOWN) {
            return DeviceType.UNKNOWN;
        }
        else {
            switch (mServiceType) {


                case ECP:
                    return DeviceType.ROKU;

                // Order matters: the XML URL check comes first, so a description at
                // webapi/ssdp/dd.xml gives SONY_ANDROID_TV even if the model number contains bdp.
                case SONY_SCALAR_WEB_API:

                    if (mXMLURL.toLowerCase().contains("webapi/ssdp/dd.xml"))
                        return DeviceType.SONY_ANDROID_TV;

                    if (mModelNumber.toLowerCase().contains("bdp"))
                        return DeviceType.BAD_DEVICE;

                    return DeviceType.SONYTV_2014;

                case LG_WEBOS:

                    return DeviceType.LG_WEBOS;

                // A renderer needs both lg in the manufacturer and netcast in the model
                // description to become LG_NETCAST; otherwise only a match of the XBOX filters
                // keeps it, and every other renderer is BAD_DEVICE.
                case MEDIA_RENDERER:

                    if (mManufacturer.toLowerCase().contains("lg") &&
                            mModelDescription.toLowerCase().contains("netcast"))
                        return DeviceType.LG_NETCAST;

                    // If it is for XBoxOne just accept the device
                    if (isXBOXDevice()) {
                        return DeviceType.XBOX_ONE;
                    }

                    return DeviceType.BAD_DEVICE;

                // The manufacturer tests run top to bottom on lowercased substrings, and the first
                // match decides; for example, a manufacturer containing both roku and amazon gives
                // ROKU. The XBOX filters are tried only when no manufacturer test matched.
                case DIAL:

                    // We first check if we can identify from manufacturer field
                    if (mManufacturer.toLowerCase().contains("roku"))
                        return DeviceType.ROKU;
                    else if (mManufacturer.toLowerCase().contains("amazon"))
                        return DeviceType.FIRETV;
                    else if ((mManufacturer.toLowerCase().contains("google")
                            && mModelName.toLowerCase().contains("eureka")))
                        return DeviceType.CHROMECAST;
                    else if ((mManufacturer.toLowerCase().contains("asus")
                            && mModelName.toLowerCase().contains("nexus")))
                        return DeviceType.CHROMECAST;

                    else if (mManufacturer.toLowerCase().contains("sony"))
                    {
                        // In this branch, only blu-ray in mModelDetails keeps the device, as
                        // SONY_BDP; anything else is rejected.
                        if (mModelDetails.toLowerCase().contains("blu-ray"))
                            return DeviceType.SONY_BDP;
                        else
                            return DeviceType.BAD_DEVICE;

                    }

                    else if (mManufacturer.toLowerCase().contains("vizio"))
                        return DeviceType.BAD_DEVICE;

                    else if (mManufacturer.toLowerCase().contains("samsung")) {
                        // tizen in mModelDetails rejects the entry, while any other model details
                        // leave it UNKNOWN rather than BAD_DEVICE.
                        if (mModelDetails.toLowerCase().contains("tizen"))
                            return DeviceType.BAD_DEVICE;
                        else
                            return DeviceType.UNKNOWN;
                    }

                    else if (mManufacturer.toLowerCase().contains("lg")) {
                        // The lg test is a plain substring match, so any manufacturer name
                        // containing those two letters that passed the earlier tests lands here.
                        return DeviceType.BAD_DEVICE;
                    }

                    // Otherwise check for XBOX
                    else if (isXBOXDevice()) {
                        return DeviceType.XBOX_ONE;
                    }

                    return DeviceType.UNKNOWN;

                // WAN and WIFI entries keep their own types, matching the IP suffixes added in the
                // constructor.
                case WAN_DEVICE:
                    return DeviceType.WAN_DEVICE;

                case WIFI_DEVICE:
                    return DeviceType.WIFI_DEVICE;

                default:
                    return DeviceType.UNKNOWN;
            }
        }
    }

    private Boolean isXBOXDevice() {
        // These are case-insensitive default patterns for manufacturer and modelName;
        // isServiceOfDeviceType decides how they are applied for XBOX_ONE.
        ConcurrentHashMap<String, String> defaultFilters = new ConcurrentHashMap<>();
        defaultFilters.put("manufacturer", "^(?i).*(microsoft).*$");
        defaultFilters.put("modelName", "^(?i).*(xbox one).*$");
        return AllowedDeviceFilter.isServiceOfDeviceType(this,DeviceType.XBOX_ONE,defaultFilters);
    }

    /*****************************************************
     *
     * Debugging
     *
     *****************************************************/

    protected JSONObject toJSONObject() {

        // Writes search target, USN, XML URL, control URL and server; mServiceXML is not included.
        JSONObject jo = super.toJSONObject();

        try {
            jo.put(SEARCH_TARGET, mSearchTarget);
            jo.put(USN, mUSN);
            jo.put(XML_URL, mXMLURL);
            jo.put(CONTROL_URL, mControlURL);
            jo.put(SERVER, mServer);
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
        }

        return jo;
    }


    protected void fromJSONObject(JSONObject jo) {

        super.fromJSONObject(jo);

        try {
            // Fields are read in this order, and getString throws on a missing key, so that field
            // and every later one stay unchanged; for example, with no server key only
            // mSearchTarget is updated.
            mSearchTarget = jo.getString(SEARCH_TARGET);
            mServer = jo.getString(SERVER);
            mUSN = jo.getString(USN);
            mXMLURL = jo.getString(XML_URL);
            mControlURL = jo.getString(CONTROL_URL);
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }

    }


    public String toShortString() {

        // A null map id is replaced by the text NULL, and the replacement is stored in the field,
        // not only printed.
        mDeviceMapId = (mDeviceMapId == null)? "NULL" : mDeviceMapId;

        // Columns are cut to the widths in the format with substring and Math.min; the search
        // target column is 45 wide, and the XML URL comes last and is not cut.
        String output = String.format("%-3s %-20s %-15s %-45s %-20s %-20s %-15s %-15s %-15s %-15s %-15s %-15s\n",
                mOnOff.getString(),
                mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                mSearchTarget.substring(0, Math.min(mSearchTarget.length(), 45)),
                mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                mModelName.substring(0, Math.min(mModelName.length(), 20)),
                mModelNumber.substring(0, Math.min(mModelNumber.length(), 15)),
                mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                mStorageDeviceMapId.substring(0,Math.min(mStorageDeviceMapId.length(),15)),
                mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
                mBelsarioUniqueID.substring(0, Math.min(mBelsarioUniqueID.length(), 15)),
                mXMLURL
        );

        return output;
    }

    public String toLongString() {

        String basicInfo = super.toLongString();

        StringBuilder builder = new StringBuilder();
        // Appends the SSDP fields to the base description, with the control URL after a short
        // separator and a dashed line at the end.
        builder.append(basicInfo)
                .append("\n[ST             ] ").append(mSearchTarget)
                .append("\n[USN            ] ").append(mUSN)
                .append("\n[IP             ] ").append(mInternalIP)
                .append("\n[Server         ] ").append(mServer)
                .append("\n[URL            ] ").append(mXMLURL)
                .append("\n---")
                .append("\n[ControlURL     ] ").append(mControlURL)
                .append("\n-----------------");

        return builder.toString();
    }

}
