/*
 * Launches one ECP app by posting to the location followed by launch/ and the app id, with the
 * caller's parameters attached to the request. Each response leads to one callback call: true for
 * a 2xx status, otherwise a GENERIC_ERROR.
 */
package tv.belsario.model.controllers.services.ecp;

import java.util.Map;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ECPLaunchAppCommand to launch ecp apps
 * @see ECPController
 */
public class ECPLaunchAppCommand extends Command {

    /**
     * The first %s takes the location and the second the app id, so with app id 12 the URL is the
     * location followed by launch/12; the location must end with a slash.
     */
    private static final String URL_SCHEME = "%slaunch/%s";

    private String mAppId;
    private String mLocation;
    private Map<String, String> mParams;

    /**
     * Constructor
     *
     * @param appId app id of the ECP app
     * @param location service location URL
     * @param params Payload parameters for the app launch command
     */
    public ECPLaunchAppCommand(String appId, String location, Map<String, String> params) {
        mAppId = appId;
        mLocation = location;
        mParams = params;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        String launchAppUrl = String.format(URL_SCHEME, mLocation, mAppId);
        Logger.d(LOG_TAG, "launchAppUrl =" + launchAppUrl);

        // mParams is passed exactly as given to the constructor, null included.
        AsyncHttp.getInstance().post(launchAppUrl, mParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 to 299 counts as a launch; a status outside that range that still
                // reaches onSuccess fails with the same error as a transport failure.
                if(statusCode >= 200 && statusCode < 300) {
                    Logger.d(LOG_TAG, "Success launching app");
                    callback.onSuccess(true);
                } else {
                    Logger.w(LOG_TAG, "Failed launching app (got success but status > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR","ECP error launching app"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(LOG_TAG, "Failed launching app");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR","ECP error launching app"));
            }
        });
    }

}
