package tv.belsario.model.controllers.services.common.wsprocessor;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/*
 * Base class for websocket commands 
 */
public class WSCommand<T> {
    protected static final String LOG_TAG = "WSCommand";

    /**
     * IGNORE keeps this command current so the processor waits for a further response. SUCCESS or
     * FAILURE ends the command and lets the next queued command be sent.
     */
    public enum WSCommandResponse{
        SUCCESS,        // The command execution is complete and is considered a SUCCESS
        FAILURE,        // The command execution is complete and is considered a FAILURE
        IGNORE;         // The command execution is still in progress

        private WSCommandResponse() {
        }
    }

    // Callback through which status would be sent onSuccess/onFailure
    private ICommandCallback<T> mCommandCallback;

    // State variable tracking if the command execution is finished
    private boolean mCommandExecutionFinished;


    public WSCommand(ICommandCallback<T> callback) {
        mCommandCallback = callback;
    }

    // TO OVERRIDE:
    // The JSONObject that needs to be set as part of the request
    // This function is called by the WSProcessor right before sending the request to make sure
    // the latest values are set as part of the request 
    public JSONObject getRequest() {
        JSONObject request = new JSONObject();
        // Set parameters of the request
        return request;
    }

    // TO OVERRIDE:
    // Handle JSONResponse
    public WSCommandResponse handleJSONResponse(JSONObject response) {
        // Return IGNORE if an intermediate response has been received and
        // the command response processing will not complete in this iteration.
        // Return SUCCESS/FAILURE if the response processing is done and the command execution is complete
        return WSCommandResponse.SUCCESS;
    }

    /////////////// Wrapper functions for callback results
    protected void onCommandSuccess(boolean isSuccessful) {
        // Reports success with null info.
        onCommandSuccess(isSuccessful, null);
    }

    /**
     * Delivers at most one result per command. The first success or failure wins, and any later
     * call only logs a warning. The callback receives only info.
     */
    protected void onCommandSuccess(boolean isSuccessful, T info) {
        if (!mCommandExecutionFinished) {
            if (null != mCommandCallback) {
                mCommandCallback.onSuccess(info);
            }
            // The flag is set even when there is no callback, so later responses are still treated
            // as duplicates.
            mCommandExecutionFinished = true;
        } else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }

    /**
     * Shares the finished flag with onCommandSuccess, so a failure after a success, or the
     * reverse, is dropped.
     */
    protected void onCommandFailure(BelsarioError error) {
        if (!mCommandExecutionFinished) {
            if (null != mCommandCallback) {
                mCommandCallback.onFailure(error);
            }
            mCommandExecutionFinished = true;
        } else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }
}
