/*
 * Builds a WebOS websocket request that launches a web app by id, optionally passing string URL
 * parameters, and turns the device's reply into a boolean outcome. getRequest extends the base
 * request, which already carries this instance's message id. handleJSONResponse first lets the
 * base discard error replies, replies without a payload and replies for other ids, and only then
 * reads returnValue.
 */
package tv.belsario.model.controllers.services.webos.commands;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/*
 * WebOS WebSocket command to launch the WebApp
 *
 */
public class LaunchWebAppCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = LaunchWebAppCommand.class.getSimpleName();

    private String mWebOSAppID;
    /**
     * Optional; when null the request carries no urlParams object at all.
     */
    private HashMap<String, String> mParams;

    public LaunchWebAppCommand(final String appid, final HashMap<String, String> params, ICommandCallback<Boolean> commandCallback) {
        super(commandCallback);

        mWebOSAppID = appid;
        mParams = params;
    }


    @Override
    public JSONObject getRequest() {

        JSONObject jo = super.getRequest();

        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            jo.put(JSON_MSG_TYPE_KEY, "request");
            jo.put("uri", "ssap://webapp/launchWebApp");
            payload.put("webAppId", mWebOSAppID);
            // Each key/value pair is copied into a nested JSON object, so a map of a to 1 yields a
            // payload of webAppId plus urlParams {"a":"1"}.
            if (null != mParams) {
                for (String key : mParams.keySet()) {
                    params.put(key, mParams.get(key));
                }
                payload.put("urlParams", params);
            }
            jo.put(JSON_MSG_PAYLOAD_KEY, payload);
            return jo;
        } catch (JSONException e) {
            // A JSON error is reported through the command's failure path, and the caller gets
            // null instead of a partial request.
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
        }
        return null;
    }

    @Override
    public WSCommandResponse handleJSONResponse(final JSONObject jo) {
        WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        if (initialResponse == WSCommandResponse.SUCCESS) {
            try {
                JSONObject payload = jo.getJSONObject(JSON_MSG_PAYLOAD_KEY);
                // A reply with this id but a type other than "response" returns IGNORE instead of
                // settling the command. A missing type, payload or returnValue lands in the catch
                // and yields FAILURE without any callback.
                if (jo.getString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {
                    if (payload.getString("returnValue").equalsIgnoreCase("true")) {
                        Logger.v(LOG_TAG, "onWSMessage [Start App] : app = " + mWebOSAppID + " launched successfully");
                        onCommandSuccess(true, true);
                        return WSCommandResponse.SUCCESS;
                    } else {
                        onCommandSuccess(false, false);
                        return WSCommandResponse.FAILURE;
                    }
                } else {
                    return WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // Missing type or returnValue in the response
                return WSCommandResponse.FAILURE;
            }
        } else {
            return initialResponse;
        }
    }

}
