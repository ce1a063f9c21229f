/*
 * Turns on Wake-on-LAN by sending setWolMode with params [{"enabled": true}] and the base cookie
 * header, so setCookie must be called first or action stops before sending. After the base class
 * accepts a 200 reply with a matching id, TRUE is reported only when the reply has a result and no
 * error key. A transport failure goes straight to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Class to enable Wake-on-LAN, requires a paired device
 */
public class EnableWOLCommand extends ScalarCommand {
    private final String LOG_TAG = EnableWOLCommand.class.getSimpleName();

    @Override
    protected JSONObject createJSONMessage() {
        try {
            JSONObject request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();
                paramsObject.put("enabled", true);
                JSONArray params = new JSONArray();
                params.put(0, paramsObject);
                request = addToRequest(request, SET_WOL_MODE, params);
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
            // Parse the response and determine if it worked
            if (mResponseJSON.has("error")) {
                Logger.v(LOG_TAG, "onSuccess: Got error");
                mCallback.onSuccess(Boolean.FALSE);
            } else if (mResponseJSON.has("result")) {
                mCallback.onSuccess(Boolean.TRUE);
            } else {
                Logger.v(LOG_TAG, "onSuccess: unknown error!");
                mCallback.onSuccess(Boolean.FALSE);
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
