/*
 * Builds the "terminateApps" scalar request by adding that method to the JSON from ScalarCommand
 * and turns the responses into callback results. In each handler the superclass runs first and the
 * callback is only called here when mFailed is still false afterwards.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;

public class TerminateAppScalarCommand extends ScalarCommand {
    
    // ------------------------------------------
    //
    // Private Data
    //
    // ------------------------------------------
    
    private final String LOG_TAG = TerminateAppScalarCommand.class.getSimpleName();

    @Override
    protected JSONObject createJSONMessage() {
        // Base request comes from ScalarCommand; the method is added only when mFailed is false.
        JSONObject request = super.createJSONMessage();
        
        if (!mFailed) {
            // Added with null parameters.
            request = addToRequest(request, "terminateApps", null);
        }
        
        return request;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        super.onSuccessResponse(statusCode, headers, response);

        if (!mFailed) {
            // A success response the superclass leaves unfailed always maps to true.
            mCallback.onSuccess(Boolean.TRUE);
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            // Uses the throwable's message if present, else a fixed text.
            mCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", null != e ? e.getLocalizedMessage() : "Unknown error terminating Scalar app"));
        }
    }

}
