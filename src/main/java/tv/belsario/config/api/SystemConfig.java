package tv.belsario.config.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "systemConfig" part of the cloud config. A value the config leaves out throws, and callers
 * use their own fallback.
 */
public class SystemConfig {

    private final JSONObject mJson;

    SystemConfig(JSONObject json) {
        mJson = json;
    }

    public String getLGWebOSVersionFor8DigitPinCode() throws JSONException {
        return mJson.getString("lgWebOSVersionFor8DigitPinCode");
    }

    public String getLGWebOSWakeUpKey() throws JSONException {
        return mJson.getString("lgWebOSWakeUpKey");
    }
}
