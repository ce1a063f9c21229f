package tv.belsario.model.controllers.services.webos.commands;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Base class for WebOS web socket commands
 */
public class WSWebOSCommand<T> extends WSCommand<T> {

    public static final String LOG_TAG = WSWebOSCommand.class.getSimpleName();

    // JSON message keys
    public static final String JSON_MSG_TYPE_KEY = "type";
    public static final String JSON_MSG_TYPE_VALUE_ERROR = "error";
    public static final String JSON_MSG_TYPE_VALUE_RESPONSE = "response";
    public static final String JSON_MSG_TYPE_VALUE_REGISTERED = "registered";
    public static final String JSON_MSG_TYPE_HELLO_KEY = "hello";

    public static final String JSON_MSG_ID_KEY = "id";
    public static final String JSON_MSG_PAYLOAD_KEY = "payload";
    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_KEY = "pairingType";
    public static final String JSON_MSG_PAYLOAD_APPID_KEY = "appId";
    public static final String JSON_MSG_PAYLOAD_APPS_KEY = "apps";
    public static final String JSON_MSG_PAYLOAD_SOCKETPATH_KEY = "socketPath";

    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_VALUE_PIN = "PIN";
    public static final String JSON_MSG_PAYLOAD_DEVICE_OS_VERSION = "deviceOSVersion";
    public static final String JSON_MSG_PAYLOAD_RETURN_VALUE_KEY = "returnValue";
    public static final String JSON_MSG_PAYLOAD_CLIENT_KEY_KEY = "client-key";

    /**
     * Shared by all instances. IDs start at 1 and rise by one per constructed command, so the
     * third command created sends "3".
     */
    private static long tx = 1;

    private long myID;

    public WSWebOSCommand(ICommandCallback<T> commandCallback) {
        super(commandCallback);
        /*
      Each WebOS web socket command carries an ID. Every instance gets its own
      ID and only the messages with the matching ID are handled by that instance.
     */
        myID = tx++;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject req = super.getRequest();
        try {
            // The ID goes out as a string so it can be compared with the string ID in the reply.
            req.put(JSON_MSG_ID_KEY, String.valueOf(myID));

        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }

        return req;
    }

    @Override
    public WSCommandResponse handleJSONResponse(final JSONObject jo) {
        return handleJSONResponse(false, true, jo);
    }

    /**
     * Optimally, every command instance should call this method after parsing the command
     * specific content so that the command can take specific processing steps
     *
     * @param ignoreIDCheck           : when true, a response with a payload succeeds without matching its message ID.
     * @param doCommandFailureOnError : when false, error responses return FAILURE without failing the command.
     * @param jo                      command response returned by the device
     */
    public WSCommandResponse handleJSONResponse(boolean ignoreIDCheck, boolean doCommandFailureOnError, final JSONObject jo) {
        WSCommandResponse initialResponse = super.handleJSONResponse(jo);
        Logger.v(LOG_TAG, "Received response " + jo);

        if (initialResponse == WSCommandResponse.SUCCESS) {
            String msgType = jo.optString(JSON_MSG_TYPE_KEY);
            // An "error" type message carries its text under the "error" key, and an absent key
            // gives an empty message.
            if (!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase(JSON_MSG_TYPE_VALUE_ERROR)) {
                String error = jo.optString(JSON_MSG_TYPE_VALUE_ERROR);
                BelsarioError cmdError = BelsarioError.newError("WEB_SOCKET_ERROR", error);
                if (doCommandFailureOnError) {
                    onCommandFailure(cmdError);
                }
                return WSCommandResponse.FAILURE;
            } else {
                JSONObject msgPayload = jo.optJSONObject(JSON_MSG_PAYLOAD_KEY);

                if (null != msgPayload) {
                    String msgID = jo.optString(JSON_MSG_ID_KEY);
                    // With ignoreIDCheck, any reply carrying a payload is accepted, even one meant
                    // for another command.
                    if (ignoreIDCheck) {
                        return WSCommandResponse.SUCCESS;
                    } else if (!TextUtils.isEmpty(msgID) && msgID.equalsIgnoreCase(String.valueOf(myID))) {
                        String message = String.format(Locale.US, "Msg ID = %s myID = %s", msgID, String.valueOf(myID));
                        Logger.v(LOG_TAG, message);
                        return WSCommandResponse.SUCCESS;
                    } else {
                        return WSCommandResponse.IGNORE;
                    }
                } else {
                    BelsarioError cmdError = BelsarioError.newError("WEB_SOCKET_ERROR", "Payload not found");
                    if (doCommandFailureOnError) {
                        onCommandFailure(cmdError);
                    }
                    return WSCommandResponse.FAILURE;
                }
            }
        } else {
            return initialResponse;
        }
    }

}
