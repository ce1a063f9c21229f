/*
 * Launches an app on a Smartcast TV by sending a PUT with a JSON body to the TV's /app/launch
 * endpoint, then reports whether the TV accepted it. action validates arguments through the base
 * class and picks the AUTH header value. That value is the code ConfirmPairingCommand stored for
 * this service instance, or a fixed code when shouldUseAuthCode is false. It builds the
 * NAME_SPACE/APP_ID/MESSAGE payload from the screen config and hands the request to AsyncHttp. The
 * callback gets true only for a 200 JSON object that SmartcastResponseParser judges successful;
 * other successful replies give false, and HTTP or transport failures give COMMAND_FAILED.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppLaunchCommand extends SmartcastBaseCommand<Boolean> {

    /**
     * Raw query string appended after a '?' to the launch URL; it must be set before action runs,
     * and an empty value adds no '?'. Example: "a=1" gives .../app/launch?a=1.
     */
    public String appLaunchQueryParams = "";
    /**
     * When true, a missing stored auth code fails the command with GENERIC_ERROR instead of using
     * the fixed fallback code.
     */
    private Boolean shouldUseAuthCode = true;

    public AppLaunchCommand(
        ScreenDeviceConfig screenDeviceConfig,
        ServiceInstance serviceInstance,
        String smartCastPort,
        Boolean shouldUseAuthCode) {
        super(screenDeviceConfig, serviceInstance, smartCastPort);
        this.shouldUseAuthCode = shouldUseAuthCode;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {
        // Fails before touching storage or the network, so a bad config never produces a request.
        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;

        }

        // Codes are stored per mBelsarioUniqueID, so a null instance or ID is handled as if no code
        // were stored.
        String authCode = null;
        if (null != this.serviceInstance && null != this.serviceInstance.mBelsarioUniqueID) {
            authCode = BelsarioStorage.getSmartcastAuthCode(this.serviceInstance.mBelsarioUniqueID);
        }


        if (null == authCode) {
            // shouldUseAuthCode is unboxed here, so it must not be null when no code is stored.
            if (shouldUseAuthCode) {
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No auth code"));
                return;
            } else {
                // Fixed fallback code when no stored auth code is required
                authCode = "e3689a4fb";
            }
        }

        // Create Headers
        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "*/*");
        requestHeaders.put("AUTH", authCode);

        // Create JSON Object
        int namespace = 4;
        // When mDialName is set, it is parsed as the integer namespace; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch. An empty
        // or null value keeps the default 4.
        if (!TextUtils.isEmpty(this.screenDeviceConfig.mDialName)) {
            namespace = Integer.parseInt(this.screenDeviceConfig.mDialName);
        }
        String appID = "15";
        if (!TextUtils.isEmpty(this.screenDeviceConfig.mAppStoreId)) {
            appID = this.screenDeviceConfig.mAppStoreId;
        }
        // Sent as MESSAGE; hasInvalidArgs has already required it to be non-empty.
        String appURL = this.screenDeviceConfig.mPackageName;

        String appLaunchURL = getControlURLBase() + "/app/launch";
        if (!TextUtils.isEmpty(appLaunchQueryParams)) {
            appLaunchURL = appLaunchURL + "?" + appLaunchQueryParams;
        }
        JSONObject valueJSON = null;
        JSONObject json = null;
        try {
            valueJSON = new JSONObject();
            valueJSON.put("NAME_SPACE", namespace);
            valueJSON.put("APP_ID", appID);
            valueJSON.put("MESSAGE", appURL);
            json = new JSONObject();
            json.put("VALUE", valueJSON);
        } catch (JSONException e) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }
        Logger.v(LOG_TAG, "App launch URL = " + appLaunchURL);
        Logger.v(LOG_TAG , "App launch JSON = " + json.toString());

        // Call the service
        AsyncHttp.getInstance().putJSON(appLaunchURL, requestHeaders, json, new AsyncJSONHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.v(AppLaunchCommand.this.LOG_TAG, "App launch success with JSON = " + response.toString());
                // A JSON object with any status other than 200, or one the parser does not treat
                // as success, falls through to onSuccess(false) rather than to a failure.
                if (statusCode == 200) {
                    SmartcastResponseParser parser = new SmartcastResponseParser();
                    Boolean success = parser.isResultSuccess(response);
                    if (success) {
                        commandCallback.onSuccess(true);
                        return;
                    }

                }
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Array and plain-string replies are not parsed; they count as a launch that did
                // not succeed, not as an error.
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                commandCallback.onSuccess(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The throwable's localized message replaces this default whenever a throwable is
                // present; each failure overload repeats the same handling.
                String errorString = "SmartCast app launch error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                String errorString = "SmartCast app launch error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                String errorString = "SmartCast app launch error";
                if (null != throwable) {
                    errorString = throwable.getLocalizedMessage();
                }
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
            }
        }, true);
    }
}
