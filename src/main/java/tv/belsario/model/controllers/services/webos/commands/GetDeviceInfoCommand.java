/*
 * Sends a hello message to the TV and delivers the whole hello reply as the command's JSONObject
 * result. A reply completes the command only when its type is hello, ignoring case, and its
 * payload has a non-empty deviceOSVersion. Other successful replies return IGNORE without calling
 * the callback. A base-class FAILURE becomes a WEB_SOCKET_ERROR carrying the reply's error text.
 */
package tv.belsario.model.controllers.services.webos.commands;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GetDeviceInfoCommand extends WSWebOSCommand<JSONObject> {

    public GetDeviceInfoCommand(ICommandCallback<JSONObject> callback) {
        super(callback);
    }

    @Override
    public JSONObject getRequest() {
        JSONObject request = super.getRequest();
        try {
            // A JSON error here is only logged. The request is still returned, just without its
            // type field.
            request.put("type", "hello");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }
        Logger.v(LOG_TAG, "LG Hello request = " + request);

        return request;
    }

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject response) {

        // IGNORE from the base class returns at once. FAILURE is handled next, and every other
        // value falls through to the hello checks.
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(true, false, response);
        if (initialResponse == WSCommand.WSCommandResponse.IGNORE) {
            return initialResponse;
        }

        if (initialResponse == WSCommand.WSCommandResponse.FAILURE) {
            Logger.v(LOG_TAG, "Got unknown error during get device info");
            // optString yields an empty string when error is absent, so an error object is still
            // built and reported.
            String errorMessage = response.optString("error");
            BelsarioError error = BelsarioError.newError("WEB_SOCKET_ERROR", errorMessage);
            onCommandFailure(error);
            return WSCommand.WSCommandResponse.FAILURE;
        }

        //success
        String msgType = parseMessageType(response);
        String deviceOSVersion = parseDeviceOSVersion(response);
        // For example, a reply of type HELLO with payload deviceOSVersion set passes, because the
        // comparison ignores case. The same reply with no payload has an empty version and is
        // ignored.
        if (TextUtils.isEmpty(msgType)
                || TextUtils.isEmpty(deviceOSVersion)
                || !msgType.equalsIgnoreCase("hello")) {
            Logger.w(LOG_TAG, "Unexpected case for response=" + response);
            return WSCommand.WSCommandResponse.IGNORE;
        } else {
            onCommandSuccess(true, response);
            return WSCommand.WSCommandResponse.SUCCESS;
        }
    }

    private String parseMessageType(JSONObject response) {
        return response.optString("type");
    }

    /**
     * Returns an empty string when the payload is missing or lacks deviceOSVersion, which the
     * caller then treats as an unexpected reply.
     */
    private String parseDeviceOSVersion(JSONObject response) {
        String deviceOSVersion = "";

        JSONObject payload = response.optJSONObject("payload");
        if (null != payload) {
            deviceOSVersion = payload.optString("deviceOSVersion");
        }
        return deviceOSVersion;
    }
}
