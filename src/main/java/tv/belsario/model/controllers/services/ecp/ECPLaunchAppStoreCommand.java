/*
 * Opens the device's channel store page for one app by posting, with no parameters, to the
 * location followed by CMD_LAUNCH_CHANNEL_STORE and the app id. A 2xx status is reported as true;
 * any other delivered status or a transport failure becomes a GENERIC_ERROR.
 */
package tv.belsario.model.controllers.services.ecp;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ECPLaunchAppStoreCommand launches the channel store on the device
 * @see ECPController
 */
public class ECPLaunchAppStoreCommand extends Command {

    private String mAppId;
    private String mLocation;

    /**
     * Constructor
     *
     * @param appId app id of the ECP app
     * @param location service location URL
     */
    public ECPLaunchAppStoreCommand(String appId, String location) {
        this.mAppId = appId;
        this.mLocation = location;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        // Plain concatenation, so the location must end with a slash and the app id goes in
        // unencoded after contentID=; for example, app id 12 gives the location followed by
        // launch/11?contentID=12.
        String launchAppStoreUrl = mLocation + ECPController.CMD_LAUNCH_CHANNEL_STORE + mAppId;
        Logger.v(LOG_TAG, "Launching Appstore " + launchAppStoreUrl);

        AsyncHttp.getInstance().post(launchAppStoreUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Same 200 to 299 rule as ECPLaunchAppCommand; the two failure paths differ only
                // in their message text.
                if(statusCode >= 200 && statusCode < 300) {
                    Logger.d(LOG_TAG, "Launching Appstore success");
                    callback.onSuccess(true);
                } else {
                    Logger.w(LOG_TAG, "Failed launching appstore (got success but status > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR","ECP error launching app store"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(LOG_TAG, "Failed launching appstore");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR","Unknown ECP error launching app store"));
            }
        });

    }

}
