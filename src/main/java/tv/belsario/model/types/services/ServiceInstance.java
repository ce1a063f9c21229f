/*
 * Holds one service's descriptive fields (identity, addresses, model and manufacturer strings,
 * Wi-Fi details) plus a runtime Status and activity and verification timestamps. A new instance
 * starts from reset(), which fills the strings with UNKNOWN and stamps the current time. update()
 * and the copy constructor take another instance's values. toJSON() and fromJSON() carry the
 * descriptive fields through an org.json object. isSameAs() compares the strings built by the
 * overridable getComparisonKey(), and the to*String methods render fixed-width or multi-line text
 * for logging.
 */
package tv.belsario.model.types.services;

import org.json.JSONObject;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

//
// This class is a general representation of a 'device' instance.
//
public class ServiceInstance {

    /**
     * Tag given to Logger.w when a JSON conversion fails; getSimpleName yields the class name
     * without its package.
     */
    private final static String LOG_TAG = ServiceInstance.class.getSimpleName();

    // -----------------------------------------------------------
    // JSON
    // -----------------------------------------------------------

    public static String UNKNOWN = "UNKNOWN";

    /**
     * Key names shared by toJSONObject and fromJSONObject. Renaming one makes getString throw on
     * JSON written under the old name, which ends that load early.
     */
    private static final String SERVICE_TYPE = "serviceType";
    private static final String SERVICE_UUID = "serviceUUID";
    private static final String INTERNAL_IP = "internalIP";
    private static final String STORAGE_MAP_ID = "storageMapId";
    private static final String IDFA = "idfa";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String DEVICE_ID = "deviceID";
    private static final String DEVICE_SERVICE_TYPE = "deviceServiceType";
    private static final String DEVICE_VERSION = "deviceVersion";
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_NUMBER = "modelNumber";
    private static final String MODEL_DESCRIPTION = "modelDescription";
    private static final String MANUFACTURER = "manufacturer";
    private static final String WIFI_SSID = "wifiSSID";
    private static final String WIFI_BSSID = "wifiBSSID";
    private static final String WIFI_MAC = "wifiMAC";
    private static final String ETH_MAC = "ethMAC";
    private static final String IS_ON_LOCAL_NETWORK = "isOnLocalNetwork";
    private static final String HAS_IPV6 = "hasIPv6";
    private static final String MAC_ADDRESS = "mac";
    private static final String MODEL_DETAILS = "modelDetails";
    private static final String LAST_ACTIVE_TIME = "lastActiveTime";

    // -----------------------------------------------------------
    // Common attributes
    // -----------------------------------------------------------

    public ServiceType mServiceType;
    /**
     * Written to JSON under serviceUUID and part of the comparison key.
     */
    public String mBelsarioUniqueID;
    /**
     * May carry a suffix after a '-', which getRealIP drops. It is part of the comparison key and
     * becomes mDeviceMapId through setIPAsDeviceMapID.
     */
    public String mInternalIP;
	/* The instanceID is used as a key into the app's devices tree. It
	 * may be assigned during creation (as a derived class) or at time of
	 * usage by app.
	 */
    public String mDeviceMapId;
	/* The storageDeviceMapId is used to identify a unique instance of a
	 * service. This ID is based on keys that should have the best chance
	 * to be unique for a particular service.
	 * NOTE: this instances ID may change.
	 */
    public String mStorageDeviceMapId;

    // additional attributes, if needed

    public String mIdfa;
    /**
     * Descriptive strings: each is UNKNOWN after reset() and each is saved to JSON.
     */
    public String mFriendlyName;
    public String mSerialNumber;
    public String mDeviceID;
    public String mDeviceServiceType;
    public String mDeviceVersion;
    public String mModelName;
    public String mModelNumber;
    public String mModelDescription;
    public String mManufacturer;

    /**
     * Network identifiers, saved to JSON and read back as required keys.
     */
    public String mWifiSSID;
    public String mWifiBSSID;
    public String mWifiMac;
    public String mEthMac;

    /**
     * Boxed Booleans that reset() sets to true and false; fromJSONObject reads both as required
     * keys with getBoolean.
     */
    public Boolean mIsOnLocalNetwork;
    public Boolean mHasIPv6;
    public String mMACAddress;
    public String mModelDetails;

	/* The following is not supplied, per se, in a 'service'
	 * instance. However, we use it as a convenance when
	 * detecting changes, etc. to the instance data.
	 */
    public Status mOnOff;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis. It is not written to JSON, so
     * fromJSON leaves it at whatever reset() or update() set.
     */
    public long mLastActiveTimeInMS;
    /**
     * Set and cleared only through the verification methods below, and also cleared by
     * resetVerificationTime.
     */
    private boolean mVerificationInProgress;
    /**
     * -1 means no verification has been recorded; timeSinceLastVerification then gives the current
     * time plus one, e.g. 1001 when the clock reads 1000.
     */
    public long mLastActiveVerificationTimeInMS;

    /**
     * Null after reset() and left out of JSON, of the comparison key and of every string form.
     */
    public DeviceInstance
            mDeviceInstance;

    // -----------------------------------------------------------
    // Methods
    // -----------------------------------------------------------

    public ServiceInstance() {
        // reset() gives every field a value, so the formatters and getComparisonKey have no nulls
        // to dereference on a fresh instance.
        reset();
    }

    /**
     * Both map IDs start empty rather than UNKNOWN, so until one is assigned, two instances with
     * the same type, ID, name and IP give equal comparison keys.
     */
    public void reset() {
        mServiceType = ServiceType.UNKNOWN;
        mBelsarioUniqueID = UNKNOWN;
        mInternalIP = UNKNOWN;
        mDeviceMapId = "";
        mStorageDeviceMapId = "";
        mIdfa = UNKNOWN;
        mFriendlyName = UNKNOWN;
        mSerialNumber = UNKNOWN;
        mDeviceID = UNKNOWN;
        mDeviceServiceType = UNKNOWN;
        mDeviceVersion = UNKNOWN;
        mModelName = UNKNOWN;
        mModelNumber = UNKNOWN;
        mModelDescription = UNKNOWN;
        mManufacturer = UNKNOWN;
        mWifiSSID = UNKNOWN;
        mWifiBSSID = UNKNOWN;
        mWifiMac = UNKNOWN;
        mEthMac = UNKNOWN;
        // Defaults to true, so an instance counts as local until loaded JSON or a caller says
        // otherwise.
        mIsOnLocalNetwork = true;
        mHasIPv6 = false;
        mMACAddress = UNKNOWN;
        mModelDetails = UNKNOWN;

        // Status starts ON and the active time is stamped now, so timeSinceLastActivity is near
        // zero right after construction or reset.
        mOnOff = Status.ON;
        updateLastActiveTime();
        // Also clears the in-progress flag and sets the verification time to -1.
        resetVerificationTime();

        mDeviceInstance = null;
    }

    /**
     * reset() is not called here. Fields that update() skips (mDeviceInstance, the in-progress
     * flag) stay at Java defaults: null or false.
     */
    public ServiceInstance(ServiceInstance other) {
        update(other);
    }

    /**
     * Copies every field except mDeviceInstance and mVerificationInProgress, which keep this
     * instance's current values.
     */
    public void update(ServiceInstance other) {
        // Each assignment replaces a reference and changes nothing inside other, so reassigning a
        // field on other later does not alter this instance.
        mServiceType = other.mServiceType;
        mBelsarioUniqueID = other.mBelsarioUniqueID;
        mInternalIP = other.mInternalIP;
        mDeviceMapId = other.mDeviceMapId;
        mStorageDeviceMapId = other.mStorageDeviceMapId;
        mIdfa = other.mIdfa;
        mFriendlyName = other.mFriendlyName;
        mSerialNumber = other.mSerialNumber;
        mDeviceID = other.mDeviceID;
        mDeviceServiceType = other.mDeviceServiceType;
        mDeviceVersion = other.mDeviceVersion;
        mModelName = other.mModelName;
        mModelNumber = other.mModelNumber;
        mModelDescription = other.mModelDescription;
        mManufacturer = other.mManufacturer;
        mModelDetails = other.mModelDetails;
        mWifiSSID = other.mWifiSSID;
        mWifiBSSID = other.mWifiBSSID;
        mWifiMac = other.mWifiMac;
        mEthMac = other.mEthMac;
        mIsOnLocalNetwork = other.mIsOnLocalNetwork;
        mHasIPv6 = other.mHasIPv6;
        mMACAddress = other.mMACAddress;

        mOnOff = other.mOnOff;
        // Timestamps are copied too, so the copy reports the same elapsed times as other instead
        // of starting again from now.
        mLastActiveTimeInMS = other.mLastActiveTimeInMS;
        mLastActiveVerificationTimeInMS = other.mLastActiveVerificationTimeInMS;
    }

    /**
     * Keys are compared ignoring case, so a friendly name of "Den TV" matches "den tv"; fields
     * outside the key may differ.
     */
    public boolean isSameAs(ServiceInstance other) {
        String ourKey = getComparisonKey();
        String theirKey = other.getComparisonKey();
        if (ourKey.equalsIgnoreCase(theirKey)) {
            return true;
        } else {
            return false;
        }
    }

    protected String getComparisonKey() {
        String key = String.format("%s %s %s %s %s",
                mServiceType.toString(), mBelsarioUniqueID, mFriendlyName, mInternalIP, mDeviceMapId);
        return key;
    }

    /**
     * mOnOff holds one Status at a time, so each setter replaces whatever state came before, and
     * each is* test checks it by identity.
     */
    public void setOn() {
        mOnOff = Status.ON;
    }

    public void setOff() {
        mOnOff = Status.OFF;
    }

    public void setInvalid() {
        mOnOff = Status.INVALID;
    }

    public void setVerifying() {
        mOnOff = Status.VERIFYING;
    }

    public boolean isOn() {
        return mOnOff == Status.ON;
    }

    public boolean isOff() {
        return mOnOff == Status.OFF;
    }

    public boolean isInvalid() {
        return mOnOff == Status.INVALID;
    }

    public boolean isVerifying() {
        return mOnOff == Status.VERIFYING;
    }

    /**
     * Copies the current IP string; a later change to mInternalIP does not carry over to the map
     * ID.
     */
    public void setIPAsDeviceMapID() {
        mDeviceMapId = mInternalIP;
    }

    /**
     * If mStorageDeviceMapId is still empty from reset(), the map ID becomes empty too.
     */
    public void setStorageIDAsDeviceMapID() {
        mDeviceMapId = mStorageDeviceMapId;
    }

    public void updateLastActiveTime() {
        mLastActiveTimeInMS = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last stamp from updateLastActiveTime, reset() or update(); it goes
     * negative if the wall clock moves back.
     */
    public long timeSinceLastActivity() {
        return System.currentTimeMillis() - mLastActiveTimeInMS;
    }

    public void updateLastVerificationTime() {
        mLastActiveVerificationTimeInMS = System.currentTimeMillis();
    }

    /**
     * Returns both verification fields to their reset() state.
     */
    public void resetVerificationTime() {
        mVerificationInProgress = false;
        mLastActiveVerificationTimeInMS = -1;
    }

    /**
     * With no verification recorded (-1), the result is the current time plus one rather than a
     * small elapsed value.
     */
    public long timeSinceLastVerification() {
        return System.currentTimeMillis() - mLastActiveVerificationTimeInMS;
    }

    public void setVerificationInProgress() {
        mVerificationInProgress = true;
    }

    public void resetVerificationInProgress() {
        mVerificationInProgress = false;
    }

    public boolean isVerificationInProgress() {
        return mVerificationInProgress;
    }


    /**
     * Returns the device type of this service; subclasses override this.
     *
     * @return the DeviceType
     */
    public DeviceType inferDeviceType() {
        return DeviceType.UNKNOWN;
    }

    /**
     * mDeviceMapId, status, timestamps and mDeviceInstance are not written, so a round trip
     * through fromJSON keeps the receiver's values for those. If a put throws, the warning is
     * logged and the partly filled object is still returned.
     */
    protected JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            // fromJSONObject reads this back with ServiceType.valueOf, which accepts only a
            // constant's name.
            jo.put(SERVICE_TYPE, mServiceType.toString());
            jo.put(SERVICE_UUID, mBelsarioUniqueID);
            jo.put(INTERNAL_IP, mInternalIP);
            jo.put(STORAGE_MAP_ID, mStorageDeviceMapId);

            jo.put(IDFA, mIdfa);
            jo.put(FRIENDLY_NAME, mFriendlyName);
            jo.put(SERIAL_NUMBER, mSerialNumber);
            jo.put(DEVICE_ID, mDeviceID);
            jo.put(DEVICE_SERVICE_TYPE, mDeviceServiceType);
            jo.put(DEVICE_VERSION, mDeviceVersion);
            jo.put(MODEL_NAME, mModelName);
            jo.put(MODEL_NUMBER, mModelNumber);
            jo.put(MODEL_DESCRIPTION, mModelDescription);
            jo.put(MANUFACTURER, mManufacturer);
            jo.put(WIFI_SSID, mWifiSSID);
            jo.put(WIFI_BSSID, mWifiBSSID);
            jo.put(WIFI_MAC, mWifiMac);
            jo.put(ETH_MAC, mEthMac);
            jo.put(IS_ON_LOCAL_NETWORK, mIsOnLocalNetwork);
            jo.put(HAS_IPV6, mHasIPv6);
            jo.put(MAC_ADDRESS, mMACAddress);
            jo.put(MODEL_DETAILS, mModelDetails);

        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
        }

        return jo;
    }

    /**
     * Compact single-line JSON text of toJSONObject().
     */
    public String toJSON() {
        JSONObject jo = toJSONObject();
        return jo.toString();
    }

    /**
     * Keys are read in order with getString and getBoolean, which throw on a missing key. The
     * catch then ends the load, so fields before the missing key take their new values and the
     * rest keep their old ones.
     */
    protected void fromJSONObject(JSONObject jo) {
        try {
            // valueOf throws for an unrecognised name, which ends the load before any field
            // changes.
            mServiceType = ServiceType.valueOf(jo.getString(SERVICE_TYPE));
            mBelsarioUniqueID = jo.getString(SERVICE_UUID);
            mInternalIP = jo.getString(INTERNAL_IP);
            mStorageDeviceMapId = jo.getString(STORAGE_MAP_ID);

            mIdfa = jo.getString(IDFA);
            mFriendlyName = jo.getString(FRIENDLY_NAME);
            mSerialNumber = jo.getString(SERIAL_NUMBER);
            mDeviceID = jo.getString(DEVICE_ID);
            mDeviceServiceType = jo.getString(DEVICE_SERVICE_TYPE);
            mDeviceVersion = jo.getString(DEVICE_VERSION);
            mModelName = jo.getString(MODEL_NAME);
            mModelNumber = jo.getString(MODEL_NUMBER);
            // An absent modelDescription resets the field to UNKNOWN and the load goes on.
            if (jo.has(MODEL_DESCRIPTION)) {
                mModelDescription = jo.getString(MODEL_DESCRIPTION);
            } else {
                mModelDescription = UNKNOWN;
            }
            mManufacturer = jo.getString(MANUFACTURER);
            mWifiSSID = jo.getString(WIFI_SSID);
            mWifiBSSID = jo.getString(WIFI_BSSID);
            mWifiMac = jo.getString(WIFI_MAC);
            mEthMac = jo.getString(ETH_MAC);
            mIsOnLocalNetwork = jo.getBoolean(IS_ON_LOCAL_NETWORK);
            mHasIPv6 = jo.getBoolean(HAS_IPV6);
            // An absent mac or modelDetails key keeps the current value rather than resetting it.
            if (jo.has(MAC_ADDRESS)) {
                mMACAddress = jo.getString(MAC_ADDRESS);
            }
            if (jo.has(MODEL_DETAILS)) {
                mModelDetails = jo.getString(MODEL_DETAILS);
            }

        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    /**
     * Malformed text makes the JSONObject constructor throw; that is logged and every field stays
     * unchanged.
     */
    public void fromJSON(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);
            fromJSONObject(jo);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }
    }


    /**
     * Returns the "real" IP address of this instance, that is the
     * instance IP without anything that follows a '-'.
     * @return the IP address part of the instance IP
     */
    public String getRealIP()
    {
        if(mInternalIP.contains("-"))
        {
            String[] parts = mInternalIP.split("-");
            return parts[0];
        }
        else
        {
            return mInternalIP;
        }
    }


    /**
     * Each field is cut to its column width with substring(0, min(length, width)) so long values
     * do not push later columns; e.g. a 25-character name keeps its first 20. The unique ID comes
     * last and is not cut, and the line ends with a newline.
     */
    public String toShortString() {
        String output = String.format(
                "%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %s\n",
                mOnOff.getString(),
                mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                mModelName.substring(0, Math.min(mModelName.length(), 20)),
                mModelNumber.substring(0, Math.min(mModelNumber.length(), 20)),
                mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
                mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
                mBelsarioUniqueID
        );

        return output;
    }


    // This method is a 'shorter' version of the above.
    public String toShortInlineString() {
        // A null map ID is replaced in the field itself with the text UNKNOWN, so calling this
        // changes the instance.
        mDeviceMapId = (null == mDeviceMapId) ? "UNKNOWN" : mDeviceMapId;
        String output = String.format(
                "Status=%s Name=%s Type=%s IP=%s STG_ID=%s MAP_ID=%s UUID=%s\n",
                mOnOff.getString(),
                mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
                mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
                mBelsarioUniqueID
        );

        return output;
    }

    /**
     * Same columns as toShortString() with the index first in parentheses, e.g. "(3)" padded to 5.
     * A null map ID prints as NULL without changing the field.
     */
    public String toShortString(String index) {

        String mapID = mDeviceMapId == null ? "NULL" : mDeviceMapId;

        String output = String.format(
                "%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %s\n",
                "(" + index + ")",
                mOnOff.getString(),
                mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                mModelName.substring(0, Math.min(mModelName.length(), 20)),
                mModelNumber.substring(0, Math.min(mModelNumber.length(), 20)),
                mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
                mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
                mapID.substring(0, Math.min(mapID.length(), 15)),
                mBelsarioUniqueID
        );

        return output;
    }

    /**
     * Multi-line dump for logs that begins with a newline. The Booleans print as true or false,
     * and mModelDetails and the timestamps are not included.
     */
    public String toLongString() {

        StringBuilder builder = new StringBuilder();
        builder.
                append("\n[Service ").append(mOnOff.getString()).append("]").
                append("\n-----------------").
                append("\n[TYPE           ] ").append(mServiceType).
                append("\n[ID             ] ").append(mBelsarioUniqueID).
                append("\n---").
                append("\n[ADID           ] ").append(mIdfa).
                append("\n---").
                append("\n[IPAddress      ] ").append(mInternalIP).
                append("\n[MapId(storage) ] ").append(mStorageDeviceMapId).
                append("\n[MapId(internal)] ").append(mDeviceMapId).
                append("\n[FriendlyName   ] ").append(mFriendlyName).
                append("\n[SerialNumber   ] ").append(mSerialNumber).
                append("\n---").
                append("\n[DeviceID       ] ").append(mDeviceID).
                append("\n[ServiceType    ] ").append(mDeviceServiceType).
                append("\n[DeviceVersion  ] ").append(mDeviceVersion).
                append("\n---").
                append("\n[ModelName      ] ").append(mModelName).
                append("\n[ModelDesc      ] ").append(mModelDescription).
                append("\n[ModelNumber    ] ").append(mModelNumber).
                append("\n[Manufacturer   ] ").append(mManufacturer).
                append("\n---").
                append("\n[WiFi Name      ]").append(mWifiSSID).
                append("\n[WiFi BSSID     ]").append(mWifiBSSID).
                append("\n[WiFi MAC       ]").append(mWifiMac).
                append("\n[Eth  MAC       ]").append(mEthMac).
                append("\n[IsOnLocalNtwrk ]").append(mIsOnLocalNetwork).
                append("\n[HasIPv6        ]").append(mHasIPv6).
                append("\n[MacAddress     ] ").append(mMACAddress).
                append("\n---").
                append("\n-----------------");

        return builder.toString();
    }


}
