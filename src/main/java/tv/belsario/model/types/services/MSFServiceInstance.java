/*
 * Represents a SAMSUNG_MSF service identified by its sid, IP and service URL. The sid becomes
 * mBelsarioUniqueID and mSID, and the IP becomes mInternalIP and mDeviceMapId. update,
 * getComparisonKey and the JSON methods extend the ServiceInstance versions with the sid and URL.
 * inferDeviceType picks a SAMSUNGTV type from the base field mModelNumber.
 */
package tv.belsario.model.types.services;

import org.json.JSONObject;

import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class MSFServiceInstance extends ServiceInstance {
    public static final String LOG_TAG = MSFServiceInstance.class.getSimpleName();

    // JSON Fields
    private static final String SID = "sid";
    private static final String SERVICE_URL = "serviceURL";


    // Instance info
    public String mSID;
    public String mServiceURL;


    /**
     * mSID starts equal to mBelsarioUniqueID; later, update and fromJSONObject set mSID from their
     * own sources.
     */
    public MSFServiceInstance(String sid, String ip_address, String serviceURL) {
        mBelsarioUniqueID = sid;
        mServiceType = ServiceType.SAMSUNG_MSF;

        mInternalIP = ip_address;
        mDeviceMapId = mInternalIP;
        mSID = mBelsarioUniqueID;
        mServiceURL = serviceURL;
    }

    /**
     * Placeholder with UNKNOWN sid and URL and a null IP, so mInternalIP and mDeviceMapId start
     * null.
     */
    public MSFServiceInstance() {
        this(UNKNOWN, null, UNKNOWN);
    }

    /**
     * Copy constructor: every field comes from other through update, with base fields handled by
     * ServiceInstance.update.
     */
    public MSFServiceInstance(MSFServiceInstance other) {
        update(other);
    }

    public void update(MSFServiceInstance other) {

        super.update(other);

        mSID = other.mSID;
        mServiceURL = other.mServiceURL;
    }

    protected String getComparisonKey() {
        String superKey = super.getComparisonKey();

        // The key is the base key plus sid and URL, separated by spaces; a null field is formatted
        // as the text null.
        String key = String.format("%s %s %s", superKey,
                mSID,
                mServiceURL);

        return key;
    }

    /**
     * Two instances match when service type, unique id, service URL and IP agree, with the strings
     * compared ignoring case; other base fields play no part.
     */
    public boolean isSameBasedOnMulticastResponse(MSFServiceInstance other) {
        if (  mServiceType == other.mServiceType
                && mBelsarioUniqueID.equalsIgnoreCase(other.mBelsarioUniqueID)
                && mServiceURL.equalsIgnoreCase(other.mServiceURL)
                && mInternalIP.equalsIgnoreCase(other.mInternalIP)) {

            return true;
        }
        return false;
    }

    @Override
    public DeviceType inferDeviceType() {
        Logger.v(LOG_TAG, "Modelnumber = " + mModelNumber);

        // Example: a model number such as 14ABC, or one starting with linux in any case, gives
        // SAMSUNGTV_SMART; every other value, including an empty one, gives SAMSUNGTV_TIZEN.
        if (mModelNumber.startsWith("14") || mModelNumber.toLowerCase().startsWith("linux")) {
            return DeviceType.SAMSUNGTV_SMART;
        }
        return DeviceType.SAMSUNGTV_TIZEN;
    }

    /*****************************************************
     *
     * Debugging
     *
     *****************************************************/

    protected JSONObject toJSONObject() {

        // Adds sid and URL to the base object; on failure the object is still returned with
        // whatever keys were already put.
        JSONObject jo = super.toJSONObject();

        try {
            jo.put(SID, mSID);
            jo.put(SERVICE_URL,mServiceURL);
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
        }

        return jo;
    }


    protected void fromJSONObject(JSONObject jo) {

        super.fromJSONObject(jo);

        try {
            // getString throws when a key is absent. If sid is missing, neither field changes; if
            // only the URL is missing, mSID has already been set.
            mSID = jo.getString(SID);
            mServiceURL = jo.getString(SERVICE_URL);
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }

    }

    public String getServiceURLWithoutScheme(){
        Logger.d(LOG_TAG, "service URL = " + mServiceURL);
        if (null != mServiceURL) {
            String serviceURLWithoutScheme = mServiceURL.replace("http://", "");
            if(serviceURLWithoutScheme.endsWith("/"))
                serviceURLWithoutScheme = serviceURLWithoutScheme.substring(0, serviceURLWithoutScheme.length() - 1);
            Logger.d(LOG_TAG, "service URL without scheme = " + serviceURLWithoutScheme);
            return serviceURLWithoutScheme;
        }
        return "";
    }

    public String toShortString() {

        // Each column is cut to its width with substring and Math.min, so long values cannot widen
        // a column; the service URL comes last and is not cut.
        String output = String.format("%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-15s %-15s\n",
                mOnOff.getString(),
                mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                mModelName.substring(0, Math.min(mModelName.length(), 20)),
                mModelNumber.substring(0, Math.min(mModelNumber.length(), 15)),
                mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                mStorageDeviceMapId.substring(0,Math.min(mStorageDeviceMapId.length(),15)),
                mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
                mBelsarioUniqueID.substring(0, Math.min(mBelsarioUniqueID.length(), 15)),
                mServiceURL);

        return output;
    }

    public String toLongString() {

        String basicInfo = super.toLongString();

        StringBuilder builder = new StringBuilder();
        // Appends sid, IP and URL to the base description, then a dashed separator line.
        builder.append(basicInfo)
                .append("\n[SID            ] ").append(mSID)
                .append("\n[IP             ] ").append(mInternalIP)
                .append("\n[URL            ] ").append(mServiceURL)
                .append("\n-----------------");

        return builder.toString();
    }
}
