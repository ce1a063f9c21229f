/*
 * Runs pairing and app launch commands against one device on port 7345, each with 3 retries and a
 * timeout of 8000. Pairing takes two steps. First, cmdCheckAndStartPairing checks whether the
 * device is paired; if not, it obtains a pairing request token and keeps it with the time it was
 * obtained. Second, cmdConfirmPairing sends the user's PIN together with that stored token, so it
 * must follow a successful start. cmdAppLaunch turns a parameter map into an encoded query string
 * that the launch command carries.
 */
package tv.belsario.model.controllers.services.smartcast;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.smartcast.commands.AppLaunchCommand;
import tv.belsario.model.controllers.services.smartcast.commands.CheckPairingCommand;
import tv.belsario.model.controllers.services.smartcast.commands.ConfirmPairingCommand;
import tv.belsario.model.controllers.services.smartcast.commands.StartPairingCommand;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SmartcastController {

	public final static String LOG_TAG = SmartcastController.class.getSimpleName();

	private final static String VIZIO_SMARTCAST_PORT = "7345";
	
	private ScreenDeviceConfig screenDeviceConfig;
	private ServiceInstance serviceInstance;
	/**
	 * Token from the last start-pairing reply, 0 until one is obtained.
	 * pairingRequestTokenTimestamp holds the time in milliseconds when it was obtained or last
	 * reused. Both are read again when a later start returns token 0.
	 */
	private int pairingRequestToken;
	private long pairingRequestTokenTimestamp;

	public SmartcastController(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance) {
		
		this.screenDeviceConfig = screenDeviceConfig;
		this.serviceInstance = serviceInstance;		
		this.pairingRequestToken = 0;		
		this.pairingRequestTokenTimestamp = 0;
	}

	// Pairing related commands
	public void cmdCheckPairing(final ICommandCallback<Boolean> callback) {

		// Logging
		Logger.v(LOG_TAG, "Check pairing");
		
		// Command
		CheckPairingCommand cmd = new CheckPairingCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT);
		cmd
			.setRetries(3)
			.setTimeout(8000)
			.execute(callback);
	}
	

	public void cmdStartPairing(final ICommandCallback<Integer> callback) {
		
		// Logging
		Logger.v(LOG_TAG, "Start pairing");
		
		// Command
		StartPairingCommand cmd = new StartPairingCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT);
		cmd
			.setRetries(3)
			.setTimeout(8000)
			.execute(callback);
	}

	public void cmdCheckAndStartPairing(final ICommandCallback<Boolean> callback) {
		
		// Check if already paired
		cmdCheckPairing(new ICommandCallback<Boolean>() {

			@Override
			public void onSuccess(Boolean isAlreadyPaired) {

				// An existing pairing reaches the callback as true. The false results below mean
				// not yet paired but pairing started, so a caller can tell the two cases apart.
				if (isAlreadyPaired) {

					// Already paired - dont go any further
					Logger.i(LOG_TAG, "Already paired");
					callback.onSuccess(isAlreadyPaired);

				} else {
				
					// Not paired yet
					// Obtain a pairing request token to start pairing
					cmdStartPairing(new ICommandCallback<Integer>() {
						
						@Override
						public void onSuccess(Integer pairingRequestTokenParam) {
						
							Logger.v(LOG_TAG, "Start pairing success with token " + pairingRequestTokenParam);
							
							// A positive token replaces the stored one and restarts its 60-second
							// window.
							if (pairingRequestTokenParam > 0) {
								pairingRequestToken = pairingRequestTokenParam;
								pairingRequestTokenTimestamp = System.currentTimeMillis();
								callback.onSuccess(false);									
							} else {
								
								// Token 0: reuse the older token if it was obtained within the last 60 seconds
								long timeGapInMs = System.currentTimeMillis() - pairingRequestTokenTimestamp;								
								// Token 0 reuses a positive stored token obtained at most 60000 ms
								// ago and refreshes its time. For example, with a token got at 0
								// s, a 0 reply at 30 s still succeeds, while a 0 reply at 90 s
								// fails as pairing in progress. Each reuse moves the window
								// forward.
								if ((timeGapInMs <= 60000L) 
										&&	(pairingRequestToken > 0)) {
									Logger.v(LOG_TAG, "Got token=0 but have valid older token = " + 
														pairingRequestToken + " obtained " + timeGapInMs + " milliseconds ago");
									pairingRequestTokenTimestamp = System.currentTimeMillis();
									callback.onSuccess(false);									
								} else {						
									Logger.w(LOG_TAG, "Start pairing failed perhaps because pairing is already in progress");
									callback.onFailure(BelsarioError.newError(
											"COMMAND_FAILED_PAIRING_IN_PROGRESS", "Pairing in progress"));
								}									
							}
						}
						
						@Override
						public void onFailure(BelsarioError error) {
							
							Logger.v(LOG_TAG, "Start pairing failure");
							callback.onFailure(error);
						}
					});
				}
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.v(LOG_TAG, "CheckAndStart pairing failure");
				callback.onFailure(error);	
			}
		});

	}
	

	public void cmdConfirmPairing(String pin, final ICommandCallback<Boolean> callback) {
		ConfirmPairingCommand cmd = new ConfirmPairingCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT, pin);
		
		// Uses whatever token the last start stored; if none was stored, it sends 0.
		cmd.pairingRequestToken = pairingRequestToken;
		cmd
			.setRetries(3)
			.setTimeout(8000)
			.execute(callback);
	}
	

	public void cmdAppLaunch(HashMap<String, String> params, Boolean isMobilePairNeeded, final ICommandCallback<Boolean> callback) {

		// Build command
		AppLaunchCommand cmd = new AppLaunchCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT, isMobilePairNeeded);

		// Process params
		String appLaunchQueryParams = "";
		// With null params the query stays an empty string. Uri.Builder percent-encodes each key
		// and value, so {"a":"b c"} gives "a=b%20c", with no leading "?".
		if (params != null) {
			
			Uri uri = null;
			Uri.Builder builder = new Uri.Builder();
			
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		
			// Add query params
			uri = builder.build();			
			
			// Store it in command object
			if (null != uri) {
				appLaunchQueryParams =  uri.getEncodedQuery();
			}
		}

		cmd.appLaunchQueryParams = appLaunchQueryParams;

		// Execute
		cmd
			.setRetries(3)
			.setTimeout(8000)
			.execute(callback);
	}

	
}
