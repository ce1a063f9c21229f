package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfirmPairingCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = ConfirmPairingCommand.class.getSimpleName();
    /**
     * Sent unchanged as payload.pin. No format check is made here.
     */
    private String mPin;
    /**
     * Storage key for the client key received in the registered message. It is null until
     * setServiceID is called and is passed to setWebOSPinKey as is.
     */
    private String mServiceID = null;

    public ConfirmPairingCommand(String pin, ICommandCallback<Boolean> callback) {
        super(callback);
        this.mPin = pin;
    }

    public void setServiceID(String serviceID) {
        mServiceID = serviceID;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jo = super.getRequest();
        JSONObject payload = new JSONObject();
        try {
            jo.put("type", "request");
            jo.put("uri", "ssap://pairing/setPin");
            payload.put("pin", mPin);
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

        Logger.v(LOG_TAG, "In handleJSONResponse " + jo.toString());

        // The first flag passed to the base class is true here, where CheckPairingCommand passes
        // false. The rest of the flow is the same classification into IGNORE, FAILURE and SUCCESS.
        WSCommand.WSCommandResponse initialResponse = super.handleJSONResponse(true, false, jo);

        if (initialResponse == WSCommand.WSCommandResponse.IGNORE) {
            return initialResponse;
        }

        if (initialResponse == WSCommand.WSCommandResponse.FAILURE) {
            try {
                String errorString = jo.getString("error");
                // A 500 Application error is logged as a failed PIN entry. The callback receives
                // false through onCommandSuccess rather than an error, and the message is consumed
                // as SUCCESS.
                if (errorString != null && errorString.equalsIgnoreCase("500 Application error")) {
                    Logger.v(LOG_TAG, "Pin entry failed");
                    onCommandSuccess(false, false);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else if (errorString != null && errorString.equalsIgnoreCase("403 User denied access")) {
                    Logger.v(LOG_TAG, "Ignoring redundant message - " + errorString);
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
        }

        else if (initialResponse == WSCommand.WSCommandResponse.SUCCESS)
        {
            final String KEY_CLIENT = "client-key";
            try {
                JSONObject payload = jo.getJSONObject("payload");
                // The acknowledgement of setPin does not finish the command. It returns IGNORE, so
                // only the registered message below reports success.
                if ((jo.getString("type").equalsIgnoreCase("response")) &&
                        (payload.getString("returnValue").equalsIgnoreCase("true"))) {
                    Logger.v(LOG_TAG, "[Confirm Pairing] : got success response to send pin");
                    return WSCommand.WSCommandResponse.IGNORE;
                } else if (jo.getString("type").equalsIgnoreCase("registered")) {
                    String clientKey = payload.getString(KEY_CLIENT);
                    BelsarioStorage.setWebOSPinKey(mServiceID, clientKey);
                    Logger.v(LOG_TAG, "[Confirm Pairing] : paired successfully; saving client-key with serviceId=" + mServiceID);
                    onCommandSuccess(true, true);
                    return WSCommand.WSCommandResponse.SUCCESS;
                } else {
                    return WSCommand.WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // A missing payload, type, returnValue or client-key field returns FAILURE without
                // calling the callback, unlike the error branch above.
                return WSCommand.WSCommandResponse.FAILURE;
            }
        }

        else {
            return initialResponse;
        }

    }

}
