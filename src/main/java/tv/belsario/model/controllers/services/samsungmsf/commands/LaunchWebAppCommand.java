/*
 * Builds the JSON message that asks a Samsung MSF channel to start a web app at a URL. It passes
 * the launch parameters twice: appended to the URL as an encoded query string, and as a JSON args
 * object. The message id comes from WSMSFCommand.getRequest. handleJSONResponse relies on
 * WSMSFCommand to match the reply id and filter handshake and error events before it reads the
 * result and calls the callback.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchWebAppCommand extends WSMSFCommand<Boolean> {

	public final static String LOG_TAG = LaunchWebAppCommand.class
			.getSimpleName();

	private String mSMFAppURL;
	private HashMap<String, String> mParams;

	/**
	 * Constructor
	 * 
	 * @param appURL
	 * @param params
	 * @param callback
	 */
	public LaunchWebAppCommand(final String appURL,
							   final HashMap<String, String> params, final ICommandCallback<Boolean> callback) {
		super(callback);
		this.mSMFAppURL = appURL;
		this.mParams = params;
	}

	/**
	 * Builds the request that starts the web app
	 * 
	 * @return JSONObject
	 */
	@Override
	public JSONObject getRequest() {
		// STEP 1 : Build request json
		JSONObject jo = super.getRequest();
		JSONObject params = new JSONObject();
		JSONObject args = new JSONObject();
		try {
			jo.put(JSON_METHOD_KEY, JSON_METHOD_VALUE_WEBAPP_START);
			// Add params
			String urlLaunchParams = "";
			// The first parameter is prefixed with "?" and later ones with "&". For {"a":"b c"}
			// the query is "?a=b+c", because URLEncoder turns spaces into "+". A null or empty map
			// leaves the URL as given. Parameter order follows HashMap iteration, so it is not
			// fixed.
			boolean firstParam = true;
			if (null != mParams) {
				Collection<String> keys = mParams.keySet();
				for (String k : keys) {
					urlLaunchParams += (firstParam ? "?" : "&");
					firstParam = false;
					urlLaunchParams += encodeQueryPart(String.valueOf(k)) + "="
							+ encodeQueryPart(String.valueOf(mParams.get(k)));
				}
			}
			params.put("videoURL", mSMFAppURL + urlLaunchParams);

			// Add json content
			if (null != mParams) {
				Set<String> keys = mParams.keySet();
				for (String key : keys) {
					args.put(key, mParams.get(key));
				}
				params.put("args", args);
			}

			// Add params to root json
			jo.put("params", params);

			return jo;
		} catch (JSONException e) {
			this.onCommandFailure(BelsarioError.newError(
							"GENERIC_ERROR",
							e.getLocalizedMessage()));
			return null;
		}
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the raw-string fallback is not
	 * expected to run.
	 */
	private static String encodeQueryPart(final String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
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
		if (initialResponse == WSCommandResponse.SUCCESS) {
			try {
				String resultString = jo.getString(JSON_MSG_RESULT_KEY);
				// The text "true" in any case reports success; anything else reports false and
				// returns FAILURE.
				if (resultString.equalsIgnoreCase("true")) {
					Logger.v(LOG_TAG, "Launched web app successfully = "
							+ mSMFAppURL);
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
