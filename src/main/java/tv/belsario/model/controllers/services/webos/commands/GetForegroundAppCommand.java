/*
 * Asks the TV which app is in the foreground through applicationManager/getForegroundAppInfo and
 * returns its appId as a String. A successful reply both passes the ID to the callback and stores
 * it in mForegroundAppID for getForegroundAppID. Replies with a returnValue other than true report
 * NONE. Replies of another type are ignored.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GetForegroundAppCommand extends WSWebOSCommand<String> {

    public static final String LOG_TAG = GetForegroundAppCommand.class.getSimpleName();
    private String mForegroundAppID;

    public GetForegroundAppCommand(ICommandCallback<String> callback) {
        super(callback);
        // NONE is what getForegroundAppID returns until a reply with an appId is handled. The
        // failure branches also pass NONE to the callback but do not change this field.
        mForegroundAppID = "NONE";
    }

    public String getForegroundAppID() {
        return mForegroundAppID;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            jo.put("type", "request");
            // The request carries only type and uri. The payload and params objects built above
            // are never attached.
            jo.put("uri", "ssap://com.webos.applicationManager/getForegroundAppInfo");
            return jo;
        } catch (JSONException e) {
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
                        String appid = payload.getString("appId");
                        if (null != appid) {
                            Logger.v(LOG_TAG, "appid = " + appid);
                            mForegroundAppID = appid;
                            onCommandSuccess(true, appid);
                            return WSCommand.WSCommandResponse.SUCCESS;
                        } else {
                            onCommandSuccess(false, "NONE");
                            return WSCommand.WSCommandResponse.FAILURE;
                        }
                    } else {
                        // A returnValue other than true passes NONE with a false flag to the
                        // callback and returns FAILURE.
                        onCommandSuccess(false, "NONE");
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
