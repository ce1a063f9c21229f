/*
 * Launches an app on a DIAL device by posting the launch parameters as text to the service
 * location with the app name appended as a path segment. The callback is called once per response:
 * true for a 2xx status, and a GENERIC_ERROR for any other delivered status or for a transport
 * failure.
 */
package tv.belsario.model.controllers.services.dial;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * DialLaunchAppCommand Launch apps on dial device
 */
class DialLaunchAppCommand extends Command {

	private static final String URL_SCHEME = "%slaunch/%s";

	private String mLocation;
	private String mDIALAppName;
	private Map<String, String> mLaunchParams;

	/**
	 * Constructor
	 *
	 * @param dialAppName name of the app on dial device
	 * @param location service location URL
	 * @param params payload parameters to pass to the app
	 */
	public DialLaunchAppCommand(String dialAppName, String location,
								Map<String, String> params) {
		this.mDIALAppName = dialAppName;
		this.mLocation = location;
		this.mLaunchParams = params;
	}

	@Override
	protected void action(final ICommandCallback commandCallback) {
		// appendEncodedPath adds the app name without encoding it again, so a name with reserved
		// characters must already be encoded; a location ending in apps/ with the name Foo yields
		// a URL ending in apps/Foo.
		Uri.Builder builder = Uri.parse(mLocation).buildUpon();
		builder = builder.appendEncodedPath(mDIALAppName);
		String appDialUrl = builder.build().toString();

		Logger.v(LOG_TAG, "Launching app with DIAL URL: " + appDialUrl);

		// A null map is replaced with an empty one, so the logging loop and the post both get a
		// map; the replacement stays in the field for later runs.
		if(null == mLaunchParams) {
			mLaunchParams = new HashMap<String, String>();
			Logger.w(LOG_TAG, "Launch command params are empty");
		}
		for (Map.Entry<String, String> param : mLaunchParams.entrySet()) {
			Logger.v(LOG_TAG, String.format("Launching app with param: %s = %s", param.getKey(), String.valueOf(param.getValue())));
		}

		AsyncHttp.getInstance().postText(appDialUrl, mLaunchParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Statuses 200 through 299 count as launched; for example, 201 succeeds, while 304
				// delivered as success is turned into a failure.
				if (statusCode >= 200 && statusCode < 300) {
					Logger.d(LOG_TAG, "DIAL launch succeeded with statusCode=" + statusCode);
					commandCallback
							.onSuccess(true);
				} else {
					Logger.w(LOG_TAG, "DIAL launch failed (got success but status code > 300)");
					commandCallback
							.onFailure(BelsarioError.newError(
									"GENERIC_ERROR",
									"Dial launch error unknown"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The status is only logged; the error passed to the callback carries a fixed
				// message.
				Logger.w(LOG_TAG, "DIAL launch failed with statusCode=" + statusCode);
				commandCallback.onFailure(BelsarioError.newError(
								"GENERIC_ERROR",
								"Dial launch error"));
			}
		});
	}
}
