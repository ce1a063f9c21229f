/*
 * Requests the TV's installed app list from applicationManager/listApps and reports whether the
 * app ID given to the constructor is in it. handleJSONResponse takes the payload's apps array and
 * hands it to isAppPreset, which compares each entry's id with the wanted ID, ignoring case. The
 * callback gets true when the app is found. It gets false when the app is absent or the TV's
 * returnValue is not true.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GetAppAvailabilityCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = GetAppAvailabilityCommand.class.getSimpleName();
    /**
     * Compared without regard to case, so an ID of MyApp matches an entry whose id is myapp.
     */
    private String mWebOSAppID;


    public GetAppAvailabilityCommand(String appid, ICommandCallback<Boolean> callback) {
        super(callback);
        this.mWebOSAppID = appid;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        try {
            jo.put("type", "request");
            jo.put("uri", "ssap://com.webos.applicationManager/listApps");
            return jo;
        } catch (JSONException e) {
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }
    }

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {

        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(jo);

        // Only a base-class SUCCESS is examined. FAILURE, IGNORE and any other result are returned
        // unchanged without calling the callback.
        if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {
            try {
                JSONObject payload = jo.getJSONObject("payload");
                if (jo.getString("type").equalsIgnoreCase("response")) {
                    if (payload.getString("returnValue").equalsIgnoreCase("true")) {
                        JSONArray appArray = payload.getJSONArray("apps");
                        Logger.v(LOG_TAG, "[Get App List] " + appArray.toString());
                        boolean isAvailable = isAppPreset(appArray);
                        if (isAvailable) {
                            onCommandSuccess(true, true);
                            return WSCommand.WSCommandResponse.SUCCESS;
                        } else {
                            // An absent app is still delivered through onCommandSuccess, with
                            // false, while the message itself returns FAILURE.
                            onCommandSuccess(false, false);
                            return WSCommand.WSCommandResponse.FAILURE;
                        }
                    } else {
                        onCommandSuccess(false, false);
                        return WSCommand.WSCommandResponse.FAILURE;
                    }
                } else {
                    // Messages whose type is not response return IGNORE and leave the callback
                    // untouched.
                    return WSCommand.WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // A missing payload, type, returnValue or apps field returns FAILURE without
                // calling the callback.
                return WSCommand.WSCommandResponse.FAILURE;
            }
        } else {
            return initialResponse;
        }

    }

    /**
     * Scans the array in order and returns true at the first matching id. An empty array gives
     * false. A JSONException, such as an entry with no id, ends the scan with false even if a
     * later entry would match.
     */
    private boolean isAppPreset(JSONArray appArray) {

        try {
            for (int i = 0; i < appArray.length(); i++) {
                JSONObject jo = (JSONObject) appArray.get(i);
                if (mWebOSAppID.equalsIgnoreCase(jo.getString("id"))) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

}
