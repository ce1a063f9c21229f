/*
 * Builds the webOS register message that asks for PIN pairing, and turns the TV's replies into a
 * Boolean result. getRequest adds a saved client key to the payload when setServiceID was called
 * first and storage holds a key for that service. handleJSONResponse lets the base class classify
 * each message first. It then maps particular error strings and message types onto the callback:
 * an in-progress registration or a PIN pairing response yields false, and a registered reply
 * stores the returned client key and yields true.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CheckPairingCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = CheckPairingCommand.class.getSimpleName();
    /**
     * Key used to read and save the client key in BelsarioStorage. It stays null unless
     * setServiceID is called, and then no saved key is sent and a registered reply's key is not
     * stored.
     */
    private String mServiceID = null;

    public CheckPairingCommand(ICommandCallback<Boolean> callback) {
        super(callback);
    }

    /**
     * Takes effect only if called before getRequest, since the key lookup happens while the
     * request is built.
     */
    public void setServiceID(String serviceID) {
        mServiceID = serviceID;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        JSONObject manifest = new JSONObject();
        JSONArray permissions = new JSONArray();
        try {
            // The message type is register, not request, and no uri is set, unlike the other
            // commands in this package.
            jo.put("type", "register");
            payload.put("pairingType", "PIN");
            if (null != mServiceID) {
                Logger.v(LOG_TAG, "Looking for saved client key for serviceID=" + mServiceID);
                String clientKey = BelsarioStorage.getWebOSPinKey(mServiceID);
                // A stored value equal to NONE, in any case, means no key was saved. The
                // client-key field is then left out, leaving a plain PIN pairing request.
                if (!clientKey.equalsIgnoreCase("NONE")) {
                    Logger.v(LOG_TAG, "Found saved client key");
                    payload.put("client-key", clientKey);
                } else {
                    Logger.v(LOG_TAG, "Did not find client key =" + clientKey);
                }
            }
            // Ten permission names go into the manifest array in the order they are put.
            manifest.put("manifestVersion", "1");
            permissions.put("LAUNCH");
            permissions.put("LAUNCH_WEBAPP");
            permissions.put("APP_TO_APP");
            permissions.put("READ_INSTALLED_APPS");
            permissions.put("READ_RUNNING_APPS");
            permissions.put("CONTROL_INPUT_TEXT");
            permissions.put("CONTROL_MOUSE_AND_KEYBOARD");
            permissions.put("CONTROL_DISPLAY");
            permissions.put("CONTROL_INPUT_JOYSTICK");
            permissions.put("CONTROL_INPUT_TV");
            manifest.put("permissions", permissions);
            payload.put("manifest", manifest);
            jo.put("payload", payload);
            return jo;
        } catch (JSONException e) {
            // On a JSON error the callback receives GENERIC_ERROR and null is returned instead of
            // a partly built message.
            onCommandFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
            return null;
        }
    }

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject jo) {

        // Only SUCCESS and FAILURE from the base class are examined further. IGNORE returns at
        // once, and any other value is passed through by the final else.
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(false, false, jo);
        Logger.v(LOG_TAG, "In handleJSONResponse " + jo.toString());

        if (initialResponse == WSCommand.WSCommandResponse.IGNORE) {
            return initialResponse;
        }

        if (initialResponse == WSCommand.WSCommandResponse.FAILURE) {

            try {

                // getString throws when the error field is absent, which lands in the catch below
                // and reports COMMAND_FAILED.
                String errorString = jo.getString("error");

                // A 409 (registration already running) is not treated as an error. The callback
                // gets false through onCommandSuccess and the message is consumed as SUCCESS.
                if (errorString != null && errorString.equalsIgnoreCase("409 register already in progress")) {
                    Logger.v(LOG_TAG, "Registration already in progress!");
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else if (errorString != null && errorString.equalsIgnoreCase("403 User denied access")) {
                    Logger.v(LOG_TAG, "Ignoring redundant message = " + errorString);
                    return WSCommand.WSCommandResponse.IGNORE;
                } else {
                    Logger.v(LOG_TAG, "Got unknown error during confirm pairing");
                    onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
                    return WSCommand.WSCommandResponse.FAILURE;
                }

            } catch (JSONException e) {
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommand.WSCommandResponse.FAILURE;
            }


        } else if (initialResponse == WSCommand.WSCommandResponse.SUCCESS) {

            JSONObject payload = null;
            try {

                // A missing payload, type, returnValue, pairingType or client-key field throws and
                // returns FAILURE without calling the callback.
                payload = jo.getJSONObject("payload");

                // A response with returnValue true and pairingType PIN is reported with false, the
                // same as the 409 case. Only a registered message yields true.
                if ((jo.getString("type").equalsIgnoreCase("response"))
                        && (payload.getString("returnValue").equalsIgnoreCase("true"))
                        && (payload.getString("pairingType").equalsIgnoreCase("PIN"))) {
                    Logger.v(LOG_TAG, "Got pairing response with pairingType = pin");
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else if (jo.getString("type").equalsIgnoreCase("registered")) {
                    String clientKey = payload.getString("client-key");
                    if (null != mServiceID) {
                        BelsarioStorage.setWebOSPinKey(mServiceID, clientKey);
                    }
                    Logger.v(LOG_TAG, "Already paired; saving client-key");
                    onCommandSuccess(true, true);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    // Any other message type returns IGNORE and leaves the callback untouched.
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
