/*
 * Launches a webOS app by ID through system.launcher/launch, optionally with string launch
 * parameters, and reports whether the TV accepted the launch. The callback gets true for a
 * response whose returnValue is true, and false for any other returnValue. Messages of another
 * type are ignored, and parse errors return FAILURE without a callback.
 */
package tv.belsario.model.controllers.services.webos.commands;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = LaunchAppCommand.class.getSimpleName();
    private String mWebOSAppID;
    /**
     * Optional parameters. Each entry becomes a key of payload.params, and when the map is null
     * the params field is left out entirely.
     */
    private HashMap<String, String> mParams;

    public LaunchAppCommand(String appid, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        super(callback);
        this.mWebOSAppID = appid;
        this.mParams = params;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            jo.put("type", "request");
            jo.put("uri", "ssap://system.launcher/launch");
            payload.put("id", mWebOSAppID);
            // The payload is attached before params is added to it. The later put still shows up
            // in jo because org.json stores the same payload object rather than a copy.
            jo.put("payload", payload);
            // For example, a map with contentId=42 gives a payload of id plus params holding
            // contentId "42". An empty but non-null map gives an empty params object rather than
            // none.
            if (null != mParams) {
                for (String key : mParams.keySet()) {
                    params.put(key, mParams.get(key));
                }
                payload.put("params", params);
            }

            return jo;
        } catch (JSONException e) {
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }
    }

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {

        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);

        // Only a base-class SUCCESS is examined. FAILURE, IGNORE and other results are returned
        // unchanged.
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {

                JSONObject payload = jo.getJSONObject("payload");
                if (jo.getString("type").equalsIgnoreCase("response")) {
                    if (payload.getString("returnValue").equalsIgnoreCase("true")) {
                        Logger.v(LOG_TAG, "onWSMessage [Start App] : app = " + mWebOSAppID + " launched successfully");
                        onCommandSuccess(true, true);
                        return WSCommand.WSCommandResponse.SUCCESS;
                    } else {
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
