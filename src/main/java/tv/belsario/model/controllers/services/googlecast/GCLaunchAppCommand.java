/*
 * Launches a Cast receiver application on the connected device and reports the session id it gets
 * back. The app id and an Android-receiver-compatibility flag are fixed at construction. action
 * reads the shared GoogleApiClient from the GoogleCastFacade singleton and fails at once with
 * GENERIC_ERROR if it is absent or not connected. Otherwise it builds LaunchOptions from the flag
 * and calls launchApplication. The result callback then reports the session id on success, or
 * COMMAND_FAILED with the status message otherwise.
 */
package tv.belsario.model.controllers.services.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * GCLaunchAppCommand implements the command to launch an app from the
 * local sender
 */
public class GCLaunchAppCommand extends Command<String> {
	
	/**
	 * Receiver application id passed to launchApplication, set only in the constructor.
	 */
	private String mAppStoreID;
	/**
	 * Copied into LaunchOptions; the false initializer is always overwritten by the constructor
	 * argument.
	 */
	private boolean mIsAndroidReceiverCompatible = false;
	
	// Constructor
	public GCLaunchAppCommand(String appStoreID, boolean isAndroidReceiverCompatible) {
		mAppStoreID = appStoreID;
		mIsAndroidReceiverCompatible = isAndroidReceiverCompatible;
	}
	
    @Override
    protected void action(final ICommandCallback callback) {
    	// The client is looked up on each run, so a client replaced in the facade after
    	// construction is still picked up.
    	final GoogleApiClient googleApiClient = GoogleCastFacade.getInstance().getGoogleApiClient();
    	// Precondition failures are reported synchronously and return before any launch request is
    	// made.
    	if (null == googleApiClient) {
        	Logger.w(LOG_TAG, "Trying to launch Google Cast App when GoogleApiClient is null!");
    		callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
    		return;
    	}
    	
    	if (!googleApiClient.isConnected()) {
        	Logger.w(LOG_TAG, "Trying to launch Google Cast App when GoogleApiClient is not connected!");
    		callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
    		return;
    	}
    	
        Logger.d(LOG_TAG, "Launching app with appStoreID=" + mAppStoreID + "appType " + mIsAndroidReceiverCompatible);

    	// mAppStoreID is used to decide which app to launch
    	boolean isAndroidTVReceiver = mIsAndroidReceiverCompatible;
    	// Compatibility is the only option set here; every other launch option keeps the builder's
    	// default.
    	LaunchOptions launchOptions = new LaunchOptions.Builder().setAndroidReceiverCompatible(isAndroidTVReceiver).build();

    	// action returns once the request is issued; the caller hears the outcome only through
    	// onResult.
    	Cast.CastApi.launchApplication(
    			googleApiClient,
    			mAppStoreID, launchOptions).setResultCallback(
    	        new ResultCallback<Cast.ApplicationConnectionResult>() {
    	            
					@Override
    	            public void onResult(Cast.ApplicationConnectionResult result) {
    	                if (result.getStatus().isSuccess()) {
    	                    ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
    	                    String sessionID = result.getSessionId();
    	                    String applicationStatus = result.getApplicationStatus();
    	                    // wasLaunched, metadata and status are only logged; just the session
    	                    // id is passed on to the callback.
    	                    boolean wasLaunched = result.getWasLaunched();

    	                    Logger.d(LOG_TAG, "Received sessionID =" + sessionID +
    	                            " wasLaunched=" + wasLaunched +
    	                            " appStatus=" + applicationStatus +
    	                            " appData=" + applicationMetadata.toString());
    	                    
    	                    if (null != callback) {
    	                    	callback.onSuccess(sessionID);
    	                    }
    	                } else {
    	                	// An empty message is used when no status is available; COMMAND_FAILED
    	                	// marks a launch the Cast API rejected, as opposed to the
    	                	// GENERIC_ERROR precondition failures.
    	                	String errorString = (null != result) && (null != result.getStatus()) ? result.getStatus().getStatusMessage() : "";
    	                	Logger.e(LOG_TAG, "error launching app: error = " + errorString);
    	                	if (null != callback) {
    	                		callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
    	                	}
    	                }
    	            }
    	        });
    }
}
