/*
 * Joins a Cast receiver application that is already running on the connected device, identified by
 * the id given at construction, and reports the session id it gets back. action reads the shared
 * GoogleApiClient from the GoogleCastFacade singleton. If the client is absent or not connected,
 * it fails at once with GENERIC_ERROR. Otherwise it calls joinApplication and completes the
 * callback later from the result callback: with the session id on success, or with COMMAND_FAILED
 * and the status message on failure.
 */
package tv.belsario.model.controllers.services.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * GCJoinAppCommand implements the command to join a running app from the
 * local sender
 */
public class GCJoinAppCommand extends Command<String> {
	
	/**
	 * Receiver application id, set only in the constructor and passed unchanged to
	 * joinApplication.
	 */
	private String mAppStoreID;
	
	// Constructor
	public GCJoinAppCommand(String appStoreID) {
		mAppStoreID = appStoreID;
	}
	
    @Override
    protected void action(final ICommandCallback callback) {
    	// The client is looked up on each run, so the command uses whatever client the facade
    	// holds when it executes, not when it was built.
    	final GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
    	// Both precondition checks report synchronously and return before any Cast call, so the
    	// callback gets one outcome per run.
    	if (null == googleApiClient) {
        	Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is null!");
        	callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
    		return;
    	}
    	
    	if (!googleApiClient.isConnected()) {
        	Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is not connected!");
    		callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
    		return;
    	}
    	
        Logger.d(LOG_TAG, "Joining app with appStoreID=" + mAppStoreID);

    	// action returns as soon as the request is issued; the outcome reaches the caller only
    	// through onResult below.
    	Cast.CastApi.joinApplication(
    			googleApiClient,
    			mAppStoreID).setResultCallback(
    	        new ResultCallback<Cast.ApplicationConnectionResult>() {
    	            
					@Override
    	            public void onResult(Cast.ApplicationConnectionResult result) {
    	                if (result.getStatus().isSuccess()) {
    	                    // Metadata, application status and wasLaunched feed only the debug
    	                    // log; the session id is the one value handed to the callback.
    	                    ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
    	                    String sessionID = result.getSessionId();
    	                    String applicationStatus = result.getApplicationStatus();
    	                    boolean wasLaunched = result.getWasLaunched();

    	                    Logger.d(LOG_TAG, "Received sessionID =" + sessionID +
    	                            " wasLaunched=" + wasLaunched +
    	                            " appStatus=" + applicationStatus +
    	                            " appData=" + applicationMetadata.toString());
    	                    
    	                    if (null != callback) {
    	                    	callback.onSuccess(sessionID);
    	                    }
    	                } else {
    	                	// Falls back to an empty message when no status is available; the
    	                	// COMMAND_FAILED code separates a rejected join from the GENERIC_ERROR
    	                	// precondition failures above.
    	                	String errorString = (null != result) && (null != result.getStatus()) ? result.getStatus().getStatusMessage() : "";
    	                	Logger.e(LOG_TAG, "Error joining app: error = " + errorString);
    	                	if (null != callback) {
    	                		callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
    	                	}
    	                }
    	            }
    	        });
    }
}
