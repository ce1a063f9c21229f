/*
 * Second step of Smartcast pairing: sends a PUT with the pin and the pairing request token to
 * /pairing/pair. On a 200 reply that holds an auth token, it saves that token before reporting
 * true. The caller builds the command with the pin and must set pairingRequestToken afterwards,
 * before the command runs. A 200 JSON object without a token, or a JSON object with another
 * status, yields false. Array or string bodies and transport failures yield COMMAND_FAILED errors,
 * and nothing is stored in any of those cases.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Completes pairing by sending the pin together with the token that StartPairingCommand returned.
 * On success, the TV's auth token is stored under mBelsarioUniqueID, where AppLaunchCommand and
 * CheckPairingCommand read it as AUTH.
 */
public class ConfirmPairingCommand extends SmartcastBaseCommand<Boolean> {

    /**
     * Sent as RESPONSE_VALUE; action rejects null, but an empty string is passed through.
     */
    private String pin = null;
    /**
     * Must be set to the token StartPairingCommand returned before the command runs; 0 means unset
     * and is rejected in action.
     */
    public int pairingRequestToken = 0;

    public ConfirmPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort, String pin) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
        this.pin = pin;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {
        if (hasInvalidArgs()) {
            Logger.w(LOG_TAG, "Invalid args");
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // Runs after the shared argument check, so a bad config reports BAD_ARGS before a missing
        // pin or token is noticed.
        if (null == this.pin || this.pairingRequestToken == 0) {
            Logger.w(LOG_TAG, "Invalid pin or token");
            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No pin or pairing request token"));
            return;
        }

        // Create Headers
        Map<String, String> requestHeaders = new HashMap<String, String>();
        // No AUTH header is sent; the auth code is what this exchange produces.
        requestHeaders.put("Accept", "*/*");

        String confirmPairingURL = getControlURLBase() + "/pairing/pair";

        // Create JSON Object
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Comes from the same IDUtils.getMyDeviceID source as the DEVICE_ID that
            // StartPairingCommand sends.
            json.put("DEVICE_ID", IDUtils.getMyDeviceID());
            json.put("CHALLENGE_TYPE", 1);
            json.put("RESPONSE_VALUE", this.pin);
            json.put("PAIRING_REQ_TOKEN", this.pairingRequestToken);
        } catch (JSONException e) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }
        Logger.v(LOG_TAG, "Confirm pairing URL = " + confirmPairingURL);
        // The request carries the pairing pin, so its body is not logged
        Logger.v(LOG_TAG, "Confirm pairing JSON created");

        // Call the service
        AsyncHttp.getInstance().putJSON(confirmPairingURL, requestHeaders, json, new AsyncJSONHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.v(ConfirmPairingCommand.this.LOG_TAG, "Got success with statuscode = " + statusCode);
                // The response carries the auth token, so its body is not logged
                Logger.v(ConfirmPairingCommand.this.LOG_TAG, "Got success with json object = " + (null != response ? "present" : "NULL"));
                // Only a 200 reply whose body yields a token counts; any other status drops
                // through to the false result below.
                if (statusCode == 200) {
                    String authToken = null;
                    SmartcastResponseParser parser = new SmartcastResponseParser();
                    authToken = parser.getAuthToken(response);
                    // The token is stored before the callback fires, so by the time the caller
                    // hears true, CheckPairingCommand and AppLaunchCommand can read it under the
                    // same mBelsarioUniqueID.
                    if (null != authToken) {
                        // Save authToken
                        BelsarioStorage.setSmartcastAuthCode(ConfirmPairingCommand.this.serviceInstance.mBelsarioUniqueID, authToken);
                        commandCallback.onSuccess(true);
                        return;
                    }
                }
                Logger.w(ConfirmPairingCommand.this.LOG_TAG, "Returning success with FALSE");
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Unlike CheckPairingCommand, an unexpected body type is an error here rather than
                // false, because no token can be read from it.
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got Json array"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got string"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // This text is kept only when no throwable is given; each failure overload repeats
                // the same handling.
                String errorString = "SmartCast pairing pair error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                String errorString = "SmartCast pairing pair error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                String errorString = "SmartCast pairing pair error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }
        }, true);
    }
}
