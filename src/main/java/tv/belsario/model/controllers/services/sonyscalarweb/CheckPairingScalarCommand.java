package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Class to check if we have the authentication token we need.
 * This uses the actRegister call without authorization so we can get the
 * authentication cookie or get a 401 error which is expected if we haven't
 * paired already.
 */
public class CheckPairingScalarCommand extends ScalarCommand {
    private final String LOG_TAG = CheckPairingScalarCommand.class.getSimpleName();

    /**
     * No cookie is sent, because this call is the one that obtains it. The default header would
     * fail while mAuthCookie is still null.
     */
    @Override
    protected HashMap<String, String> createHeader() {
        return constructSonyRequestHeaderForJSON();
    }

    /**
     * Resulting params: [ {clientid, nickname, level: "private"}, [ {function: "WOL", value: "no"}
     * ] ]. The second element is an array holding one object.
     */
    @Override
    /*
     * Note this JSON is not like the others - there is an array inside the params array
     */
    protected JSONObject createJSONMessage() {
        try {
            JSONObject request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject paramsObjectOne = new JSONObject();
                // these params are just needed to attempt to pair
                paramsObjectOne.put(CLIENT_ID, BELSARIO_CLIENT_ID);
                paramsObjectOne.put(NICKNAME, BELSARIO_NICK_NAME);
                paramsObjectOne.put(LEVEL, "private");
                JSONObject paramsObjectTwo = new JSONObject();

                // Wake-on-LAN function setting sent along with the registration
                paramsObjectTwo.put(FUNCTION, "WOL");
                paramsObjectTwo.put(VALUE, "no");
                JSONArray paramsArray = new JSONArray();
                paramsArray.put(0, paramsObjectTwo);
                JSONArray params = new JSONArray();
                params.put(0, paramsObjectOne);
                params.put(1, paramsArray);
                request = addToRequest(request, ACTION_REGISTER, params);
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

        // TRUE is reported on the first Set-Cookie header, whatever its value. With null headers
        // or no Set-Cookie header, FALSE is reported.
        if (!mFailed) {
            // We don't care about the values in response, just interested if we can extract the cookie from the header
            if (null != headers) {
                for (Header header : headers) {
                    Logger.v(LOG_TAG, "header name=" + header.getName());
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        mAuthCookie = getCookieFromHeader(header.getValue());
                        Logger.v(LOG_TAG, "onSuccess: found AuthCookie");
                        mCallback.onSuccess(Boolean.TRUE);
                        return;
                    }
                }
            }
            Logger.v(LOG_TAG, "onSuccess: no AuthCookie found");
            mCallback.onSuccess(Boolean.FALSE);
        }
    }

    /**
     * Handle the failure differently from others
     */
    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        // Only a 401 with a body is handled. Any other status, or a 401 without a body, gets no
        // callback from this method.
        if (!mFailed) {
            if ((401 == statusCode) && (null != mError)) {
                try {
                    // We expect in the response an error code of 401 if we have a valid ID
                    JSONObject jo = new JSONObject(mError);
                    Logger.v(LOG_TAG, "Error =" + mError);
                    // An ID mismatch reports failure and stops processing.
                    if (myID != jo.getInt(ID)) {
                        Logger.v(LOG_TAG, "Not our transaction ID!");
                        notifyFailure(new Exception("Wrong ID"));
                        return;
                    } else {
                        Logger.v(LOG_TAG, "Found my transaction ID!");
                    }

                    // The first element of the "error" array is the code. 401 means the device is
                    // not paired yet.
                    JSONArray errorArray = jo.getJSONArray("error");
                    int errorInt = errorArray.getInt(0);
                    if (401 != errorInt) {
                        Logger.v(LOG_TAG, "Didn't find error code 401 but got error=" + errorInt);
                        String exceptionString = "Unkown Error Code " + errorInt;
                        notifyFailure(new Exception(exceptionString));
                        return;
                    } else {
                        Logger.v(LOG_TAG, "Found error code 401!");
                    }
                    // Since this isn't an actual failure, report success but with the failed value
                    mCallback.onSuccess(Boolean.FALSE);
                } catch (JSONException je) {
                    notifyFailure(je);
                }
            }
        }
    }
}
