package tv.belsario.utils.model.session.app;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import tv.belsario.utils.Logger;

/**
 * The host app's custom metrics attributes for this session, reported with the metrics events.
 * setCustomAttributes replaces them (null clears them); addCustomAttributes adds or replaces keys.
 */
public class AppSessionModel {

    private static final String LOG_TAG = AppSessionModel.class.getSimpleName();
    private static final AppSessionModel sInstance = new AppSessionModel();

    private JSONObject mCustomAttributes = new JSONObject();

    public static AppSessionModel getInstance() {
        return sInstance;
    }

    public synchronized void setCustomAttributes(JSONObject customAttributes) {
        mCustomAttributes = new JSONObject();
        addCustomAttributes(customAttributes);
    }

    public synchronized void addCustomAttributes(JSONObject customAttributes) {
        if (null == customAttributes) return;
        Iterator<String> keys = customAttributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mCustomAttributes.put(key, customAttributes.opt(key));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, "Skipping custom attribute " + key + " : " + e.getLocalizedMessage());
            }
        }
    }

    /* A copy of the attributes, for the metrics events. */
    public synchronized JSONObject getCustomAttributes() {
        try {
            return new JSONObject(mCustomAttributes.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
