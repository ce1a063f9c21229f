/*
 * Reads the TV's MAC address by sending getSystemInformation with a single empty object as params
 * and the base cookie header. On a 200 reply with a matching id, macAddr from the first result
 * entry is kept in mMACAddress and TRUE is reported. An error key, a missing result or a missing
 * macAddr reports FALSE, and malformed JSON goes to notifyFailure. Callers read the address
 * through getMACAddress once the callback has seen TRUE.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Class to get the Device's MAC address to pass along to the client device
 */
public class GetWOLMACCommand extends ScalarCommand {
    private final String LOG_TAG = GetWOLMACCommand.class.getSimpleName();
    /**
     * Stays null until a successful reply, so getMACAddress returns null before that or after a
     * FALSE outcome.
     */
    private String mMACAddress = null;

    @Override
    protected JSONObject createJSONMessage() {
        try {
            JSONObject request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();
                JSONArray params = new JSONArray();
                // The empty object gives params [{}] rather than the [] that addToRequest would
                // supply for null.
                params.put(0, paramsObject);
                request = addToRequest(request, GET_SYSTEM_INFO, params);
            }

            return request;
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            return null;
        }
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        super.onSuccessResponse(statusCode, headers, response);

        if (!mFailed) {
            try {
                // Parse the response and determine if it worked
                if (mResponseJSON.has("error")) {
                    Logger.v(LOG_TAG, "onSuccess: Got error");
                    mCallback.onSuccess(Boolean.FALSE);
                    return;
                } else if (mResponseJSON.has("result")) {
                    // get results
                    JSONArray result = mResponseJSON.getJSONArray("result");
                    if (null != result) {
                        // An empty result array makes getJSONObject throw, which goes to
                        // notifyFailure instead of reporting FALSE.
                        JSONObject jo = result.getJSONObject(0);
                        if ((null != jo) && (jo.has("macAddr"))){
                            mMACAddress = jo.getString("macAddr");
                            Logger.v(LOG_TAG, "onSuccess: getNetworkSettings SUCCESS!");
                            mCallback.onSuccess(Boolean.TRUE);
                            return;
                        }
                    }
                 }
                Logger.v(LOG_TAG, "onSuccess: unknown error!");
                mCallback.onSuccess(Boolean.FALSE);

            } catch (JSONException e) {
                e.printStackTrace();
                notifyFailure(e);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            notifyFailure(e);
        }
    }

    public String getMACAddress() {
        return mMACAddress;
    }
}
