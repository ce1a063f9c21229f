/*
 * Reports whether the stored auth code for a Smartcast TV is still accepted, and never stores or
 * changes that code. action reads the code ConfirmPairingCommand saved under the service
 * instance's mBelsarioUniqueID and, when one exists, sends it as AUTH in a GET to /pairing/status.
 * The Boolean result separates "not paired" (false) from a request that could not be judged
 * (onFailure). A 200 JSON object gives true; a 403, or a success body that is not a JSON object,
 * gives false. Other failures become COMMAND_FAILED, and with no stored code the answer is false
 * without any network call.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Command to check if the current device can already talk to a Smartcast TV
 * If no auth code for that TV has been stored, then we are not paired.
 * If it has been stored, a pairing status request is sent; a 403 means
 * we are not paired.
 */
public class CheckPairingCommand extends SmartcastBaseCommand<Boolean> {

    /**
     * The base constructor builds the control URL once here, so the instance's IP and the port
     * must already be final.
     */
    public CheckPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
    }

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {
        // Invalid arguments are reported as an error, not as "unpaired", so callers can tell a bad
        // config from a missing pairing.
        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        String authCode = null;
        // A null instance or a null ID leaves authCode null, which reports not paired.
        if (null != this.serviceInstance && null != this.serviceInstance.mBelsarioUniqueID) {
            authCode = BelsarioStorage.getSmartcastAuthCode(this.serviceInstance.mBelsarioUniqueID);
        }

        if (null == authCode) {
            // if we have not stored an authcode for this device - then return false
            commandCallback.onSuccess(false);
            return;
        }
        else {
            String pairingStatusURL = getControlURLBase() + "/pairing/status";
            Logger.v(LOG_TAG, "Pairing status URL = " + pairingStatusURL);

            // Create the headers
            Map<String, String> requestHeaders = new HashMap<String, String>();
            // These are the same headers AppLaunchCommand sends, with the same stored code as
            // AUTH.
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("Accept", "*/*");
            requestHeaders.put("AUTH", authCode);

            // Call the service
            AsyncHttp.getInstance().get(pairingStatusURL, requestHeaders, new AsyncJSONHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only exactly 200 counts as paired; any other success status reports false.
                    // The body itself is not inspected.
                    if (statusCode == 200) {
                        commandCallback.onSuccess(true);
                    } else {
                        commandCallback.onSuccess(false);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // Bodies that are not JSON objects report false even on a success status.
                    commandCallback.onSuccess(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    commandCallback.onSuccess(false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A 403 means not paired, so it maps to a successful false rather than an
                    // error; each failure overload repeats this check before logging.
                    if (statusCode == 403) {
                        commandCallback.onSuccess(false);
                        return;
                    }
                    Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and JSONObject");
                    // Used only when no throwable is passed; otherwise the throwable's localized
                    // message is reported.
                    String errorString = "SmartCast pairing status error";
                    if (null != throwable) {
                        errorString = throwable.getLocalizedMessage();
                    }
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    if (statusCode == 403) {
                        commandCallback.onSuccess(false);
                        return;
                    }
                    Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and JSONArray");
                    String errorString = "SmartCast pairing status error";
                    if (null != throwable) {
                        errorString = throwable.getLocalizedMessage();
                    }
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    if (statusCode == 403) {
                        commandCallback.onSuccess(false);
                        return;
                    }
                    Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and responseString = " + errorResponse);
                    String errorString = "SmartCast pairing status error";
                    if (null != throwable) {
                        errorString = throwable.getLocalizedMessage();
                    }
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
                }
            }, true);
        }
    }
}
