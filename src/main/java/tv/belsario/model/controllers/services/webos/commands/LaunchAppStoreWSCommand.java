/*
 * Launches the com.webos.app.discovery app through system.launcher/launch, with a query built from
 * the app ID given to the constructor. Response handling matches LaunchAppCommand. A response
 * whose returnValue is true reports true, any other returnValue reports false and returns FAILURE,
 * other message types return IGNORE, and parse errors return FAILURE without a callback.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppStoreWSCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = LaunchAppStoreWSCommand.class.getSimpleName();
    private String mWebOSAppID;
    private String mServiceID = null;

    public LaunchAppStoreWSCommand(String appid, ICommandCallback<Boolean> callback) {
        super(callback);
        this.mWebOSAppID = appid;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            jo.put("type", "request");
            jo.put("uri", "ssap://system.launcher/launch");
            payload.put("id", "com.webos.app.discovery");
            // The ID is appended to the fixed category prefix as is, without encoding. For
            // example, com.example.game gives category/GAME_APPS/com.example.game.
            params.put("query", "category/GAME_APPS/" + mWebOSAppID);
            payload.put("params", params);
            jo.put("payload", payload);

            return jo;
        } catch (JSONException e) {
            // A JSON error reports COMMAND_FAILED and returns null instead of a partial request.
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }
    }

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {

        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);

        // Only a base-class SUCCESS is examined. Other results are returned unchanged without
        // calling the callback.
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {

                JSONObject payload = jo.getJSONObject("payload");
                if (jo.getString("type").equalsIgnoreCase("response")) {
                    if (payload.getString("returnValue").equalsIgnoreCase("true")) {
                        Logger.v(LOG_TAG, "onWSMessage [Launch App Store] : app = " + mWebOSAppID + " launched successfully");
                        onCommandSuccess(true, true);
                        return WSCommand.WSCommandResponse.SUCCESS;
                    } else {
                        // A returnValue other than true is still delivered through
                        // onCommandSuccess, with false, while the message returns FAILURE.
                        onCommandSuccess(false, false);
                        return WSCommand.WSCommandResponse.FAILURE;
                    }
                } else {
                    return WSCommand.WSCommandResponse.IGNORE;
                }

            } catch (JSONException e) {
                return WSCommand.WSCommandResponse.FAILURE;
            }
        } else {
            return initialResponse;
        }

    }
}
