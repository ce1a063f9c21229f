/*
 * Completes pairing by sending actRegister again, this time with HTTP Basic authorization built
 * from the pairing code given to the constructor. A Set-Cookie header in a 200 reply counts as
 * success: its auth segment is stored in mAuthCookie and TRUE is reported. A 401 reply whose body
 * carries this command's id and error code 401 is reported as FALSE through onSuccess, so callers
 * see a rejected code as a normal outcome rather than an error.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import android.util.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Class to do the final part of pairing.
 */
public class ConfirmPairingScalarCommand extends ScalarCommand {
    private final String LOG_TAG = ConfirmPairingScalarCommand.class.getSimpleName();
    /**
     * Set once by the constructor; a null code is sent as the text ":null".
     */
    private String mPairingCode;

    public ConfirmPairingScalarCommand(String pairingCode) {
        mPairingCode = pairingCode;
    }

    @Override
    protected HashMap<String, String> createHeader() {

        // Basic authorization joins user and password with a colon. With an empty user the pairing
        // code is the password, so code 1234 becomes ":1234" and encodes to OjEyMzQ=.
        String code = ":" + mPairingCode;
        // NO_WRAP stops the encoder from adding a line break, which would otherwise end up inside
        // the header value.
        String base64pairingCode = Base64.encodeToString(code.getBytes(), Base64.NO_WRAP);

        String authHeader = "Basic " + base64pairingCode;
        Logger.v(LOG_TAG, "Pairing authHeader created");
        // This map replaces the base header entirely, so no cookie is required and no Content-Type
        // is sent.
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Authorization", authHeader);

        return header;
    }

    @Override
    protected JSONObject createJSONMessage() {
        try {
            JSONObject request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();
                paramsObject.put(CLIENT_ID, BELSARIO_CLIENT_ID);
                paramsObject.put(NICKNAME, BELSARIO_NICK_NAME);
                paramsObject.put(LEVEL, "private");

                // Wake-on-LAN function setting sent along with the registration
                JSONArray paramsArray = new JSONArray();
                JSONObject paramsArrayObject = new JSONObject();
                paramsArrayObject.put(FUNCTION, "WOL");
                paramsArrayObject.put(VALUE, "no");
                paramsArray.put(0, paramsArrayObject);

                JSONArray params = new JSONArray();
                params.put(0, paramsObject);
                // params holds the client object at index 0 and the one-entry function list at
                // index 1, the same shape CheckPairingScalarCommand sends.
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
        Logger.v(LOG_TAG, "Got success response");

        super.onSuccessResponse(statusCode, headers, response);

        if (!mFailed) {
            // Look for the auth cookie in the header
            if (null != headers) {
                for (Header header : headers) {
                    Logger.v(LOG_TAG, "header name=" + header.getName());
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        // getCookieFromHeader returns the first ';'-separated segment that starts
                        // with "auth", or null if there is none; TRUE is reported in either case.
                        mAuthCookie = getCookieFromHeader(header.getValue());
                        Logger.v(LOG_TAG, "onSuccess: found AuthCookie");
                        mCallback.onSuccess(Boolean.TRUE);
                        return;
                    }
                }
                // Reached when headers are present but none of them is Set-Cookie.
                mCallback.onSuccess(Boolean.FALSE);
            }
        }
    }

    /**
     * Handle the failure differently from others
     */
    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            // Only a 401 status that came with a body is examined here.
            if ((401 == statusCode) && (null != mError)) {
                try {
                    // We expect in the response an error code of 401 if we have a valid ID
                    JSONObject jo = new JSONObject(mError);
                    Logger.v(LOG_TAG, "Error =" + mError);
                    // A reply to another transaction, for example id 7 when myID is 8, is treated
                    // as a failure, not as a rejected code.
                    if (myID != jo.getInt(ID)) {
                        Logger.v(LOG_TAG, "Not our transaction ID!");
                        notifyFailure(new Exception("Wrong ID"));
                        return;
                    } else {
                        Logger.v(LOG_TAG, "Found my transaction ID!");
                    }

                    JSONArray errorArray = jo.getJSONArray("error");
                    // A missing error array or a non-integer first element throws and is reported
                    // through notifyFailure.
                    int errorInt = errorArray.getInt(0);
                    if (401 != errorInt) {
                        Logger.v(LOG_TAG, "Didn't find error code 401 but got error=" + errorInt);
                        String exceptionString = "Unkown Error Code " + errorInt;
                        notifyFailure(new Exception(exceptionString));
                    } else {
                        Logger.v(LOG_TAG, "Found error code 401!");
                        // pairing failure, send back failure with false value and not an exception
                        mCallback.onSuccess(Boolean.FALSE);
                    }

                } catch (JSONException je) {
                    notifyFailure(je);
                }
            }
        }
    }
}
