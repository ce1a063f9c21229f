/*
 * Builds the JSON message that asks a Samsung MSF channel to start an installed app by id, and
 * turns the reply into a Boolean for the callback. getRequest extends the request from
 * WSMSFCommand, which stamps the message id. handleJSONResponse first lets WSMSFCommand match the
 * reply to that id and filter handshake and error events, then reads the result field here.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppCommand extends WSMSFCommand<Boolean> {

	public final static String LOG_TAG = LaunchAppCommand.class
			.getSimpleName();

	private String mSMFAppID;
	private HashMap<String, String> mParams;

	/**
	 * Constructor
	 * 
	 * @param appURL
	 * @param params
	 * @param callback
	 */
	public LaunchAppCommand(final String appURL,
							final HashMap<String, String> params, final ICommandCallback<Boolean> callback) {
		super(callback);
		this.mSMFAppID = appURL;
		this.mParams = params;
	}

	/**
	 * Builds the request that starts the app
	 * 
	 * @return JSONObject
	 */
	@Override
	public JSONObject getRequest() {
		// STEP 1 : Build request json
		JSONObject jo = super.getRequest();
		JSONObject params = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject args = new JSONObject();
		try {
			jo.put(JSON_METHOD_KEY, JSON_METHOD_VALUE_APP_START);
			// Add params
			params.put("id", mSMFAppID);

			// Add json content
			if (null != mParams) {
				// Launch arguments are copied into a JSON object and sent as its serialized string
				// under data.id, not as a nested object: for {"k":"v"} the params become {"id":
				// appId, "data": {"id": "{\"k\":\"v\"}"}}. With null params no data entry is
				// added.
				Set<String> keys = mParams.keySet();
				for (String key : keys) {
					args.put(key, mParams.get(key));
				}
				String jsonArgs = args.toString();
				data.put("id", jsonArgs);
				params.put("data", data);
			}

			// Add params to root json
			jo.put("params", params);
			Logger.v(LOG_TAG, "getRequest() - " + jo.toString());
			return jo;
		} catch (JSONException e) {
			// On a JSON build error the callback is failed here and null is returned, so the
			// caller gets no request to send.
			this.onCommandFailure(BelsarioError.newError(
							"GENERIC_ERROR",
							e.getLocalizedMessage()));
			return null;
		}
	}

	/**
	 * @param jo
	 * @return WSCommandResponse
	 */
	@Override
	public WSCommandResponse handleJSONResponse(final JSONObject jo) {
		// STEP 1 : Handle super response
		WSCommandResponse initialResponse = super.handleJSONResponse(jo);
		Logger.v(LOG_TAG, "handleJSONRequest() - " + jo.toString());
		// Only a reply that WSMSFCommand accepted as matching this command's id is read; IGNORE
		// and FAILURE pass through unchanged.
		if (initialResponse == WSCommandResponse.SUCCESS) {
			try {
				String resultString = jo.getString(JSON_MSG_RESULT_KEY);
				// The result is compared as text ignoring case, so "true" or "TRUE" count as
				// launched. Any other value reports false to the callback and returns FAILURE. If
				// reading the field throws, FAILURE is returned without calling the callback.
				if (resultString.equalsIgnoreCase("true")) {
					Logger.v(LOG_TAG, "Launched web app successfully = "
							+ mSMFAppID);
					onCommandSuccess(true, true);
					return WSCommandResponse.SUCCESS;
				} else {

					onCommandSuccess(false, false);
					return WSCommandResponse.FAILURE;
				}
			} catch (JSONException e) {
				return WSCommandResponse.FAILURE;
			}
		} else {
			return initialResponse;
		}
	}
}
