/*
 * First step of Smartcast pairing: sends a PUT with this device's ID and name to /pairing/start
 * and returns the pairing request token from the reply. A positive token is the value
 * ConfirmPairingCommand expects in pairingRequestToken, together with the pin. A result of 0,
 * which that command rejects, means the reply held no usable token. Array or string bodies and
 * transport failures are reported through onFailure as COMMAND_FAILED.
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
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class StartPairingCommand extends SmartcastBaseCommand<Integer> {

    /**
     * Only the base fields are needed here; the pin is supplied later, to ConfirmPairingCommand.
     */
    public StartPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
    }

    @Override
    protected void action(final ICommandCallback<Integer> commandCallback) {
        // The shared check also requires an app store ID and a package name, even though this
        // request sends neither.
        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // Create Headers
        Map<String, String> requestHeaders = new HashMap<String, String>();
        // No AUTH header is sent and no stored code is read, since pairing comes before any code
        // exists.
        requestHeaders.put("Accept", "*/*");

        String pairingStartURL = getControlURLBase() + "/pairing/start";

        // Create JSON Object
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("DEVICE_ID", IDUtils.getMyDeviceID());
            json.put("DEVICE_NAME", IDUtils.getMyDeviceName());
        } catch (JSONException e) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }
        Logger.v(LOG_TAG, "Start pairing URL = " + pairingStartURL);
        Logger.v(LOG_TAG, "Start pairing JSON = " + json.toString());

        // Call the service
        AsyncHttp.getInstance().putJSON(pairingStartURL, requestHeaders, json, new AsyncJSONHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.v(StartPairingCommand.this.LOG_TAG, "Got success with statuscode = " + statusCode);
                Logger.v(StartPairingCommand.this.LOG_TAG, "Got success with json object = " + (null != response ? response.toString() : "NULL"));
                // Example: a 200 reply the parser reads as 1234 yields 1234; a non-positive parse
                // result or any other status yields 0, which is a success call, not an error.
                if (statusCode == 200) {
                    int pairingRequestToken = 0;
                    SmartcastResponseParser parser = new SmartcastResponseParser();
                    pairingRequestToken = parser.getPairingRequestToken(response);
                    if (pairingRequestToken > 0) {
                        commandCallback.onSuccess(pairingRequestToken);
                        return;
                    }
                }
                commandCallback.onSuccess(0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array body cannot carry the token, so it is reported as an error instead of
                // 0.
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got Json array"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got string"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Kept only when no throwable is supplied; each failure overload repeats the same
                // handling.
                String errorString = "SmartCast pairing start error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                String errorString = "SmartCast pairing start error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                String errorString = "SmartCast pairing start error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }
        }, true);
    }
}
