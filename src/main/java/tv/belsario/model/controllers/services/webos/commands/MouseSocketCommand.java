/*
 * Asks the WebOS network input service for the path of a pointer input socket and delivers that
 * path string to the callback. getRequest adds only the type and service URI to the base request,
 * which carries this instance's id. handleJSONResponse relies on the base to reject error replies,
 * missing payloads and mismatched ids, then extracts socketPath from a successful reply.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/*
 * WebOS WebSocket command to retrieve the URL to be used for establishing
 * a mouse Socket.
 *
 */
public class MouseSocketCommand extends WSWebOSCommand<String> {

    public static final String LOG_TAG = MouseSocketCommand.class.getSimpleName();

    public MouseSocketCommand(ICommandCallback<String> commandCallback) {
        super(commandCallback);
    }

    @Override
    public JSONObject getRequest() {

        JSONObject jo = super.getRequest();

        try {
            // The request carries no payload; only the type, id and URI are set.
            jo.put(JSON_MSG_TYPE_KEY, "request");
            jo.put("uri", "ssap://com.webos.service.networkinput/getPointerInputSocket");
            return jo;
        } catch (JSONException e) {
            // On a JSON error the failure is reported, and null is returned rather than a
            // half-built request.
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
                // Other message types with this id return IGNORE, so this reply leaves the command
                // unresolved.
                if (jo.getString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {

                    // A returnValue other than "true" reports a failure and falls through to the
                    // FAILURE return at the end.
                    if (payload.getString(JSON_MSG_PAYLOAD_RETURN_VALUE_KEY).equalsIgnoreCase("true")) {
                        String socketPath = payload.getString(JSON_MSG_PAYLOAD_SOCKETPATH_KEY);
                        if (null != socketPath) {
                            onCommandSuccess(true, socketPath);
                            return WSCommandResponse.SUCCESS;
                        } else {
                            onCommandSuccess(false);
                            return WSCommandResponse.FAILURE;
                        }
                    } else {
                        // Unlike a malformed reply, an explicit returnValue other than true also
                        // notifies the callback of failure before the method returns FAILURE.
                        onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "getPointerInputSocket returned false"));
                    }
                } else {
                    return WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // Missing type, returnValue or socketPath in the response
                return WSCommandResponse.FAILURE;
            }
        } else {
            return initialResponse;
        }
        return WSCommandResponse.FAILURE;
    }

}
