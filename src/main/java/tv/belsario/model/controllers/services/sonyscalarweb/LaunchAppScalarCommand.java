/*
 * Asks the TV to start the app set through setAppID by sending setActiveApp with the app id as uri
 * and empty data, using the base cookie header. A reply with a result reports TRUE. Error code
 * 41401, or a reply without a result, reports FALSE. Transport failures and malformed JSON go to
 * notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Class to launch an App with the specified ID
 */
public class LaunchAppScalarCommand extends ScalarCommand {
    private final String LOG_TAG = LaunchAppScalarCommand.class.getSimpleName();

    @Override
    protected JSONObject createJSONMessage() {
        try {
            JSONObject request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();
                // String.format with %s turns an unset app id into the text "null" instead of
                // throwing.
                paramsObject.put(URI, String.format("%s", mAppID));
                paramsObject.put(DATA, "");
                JSONArray params = new JSONArray();
                params.put(0, paramsObject);
                request = addToRequest(request, SET_ACTIVE_APP, params);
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
                    JSONArray ja = mResponseJSON.getJSONArray("error");
                    // Only the first element of the error array is compared. Any other code falls
                    // through to the result check and, when there is no result, ends as FALSE.
                    if (ja.getInt(0) == 41401) {
                        Logger.v(LOG_TAG, "onSuccess: Got failed to launch error (41401)");
                        mCallback.onSuccess(Boolean.FALSE);
                        return;
                    }
                }
                if (mResponseJSON.has("result")) {
                    Logger.v(LOG_TAG, "onSuccess: app launch SUCCESS!");
                    mCallback.onSuccess(Boolean.TRUE);
                    return;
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
}
