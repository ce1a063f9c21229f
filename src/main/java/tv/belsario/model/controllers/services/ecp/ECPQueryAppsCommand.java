/*
 * Checks whether one app id is installed by fetching the app list from the control URL plus
 * query/apps through an AsyncXMLHttpResponseHandler built with an ECPAppListParser. On a
 * successful response the callback receives the parser's mFound flag, so a false result still
 * comes from a successful request. A failed request yields a GENERIC_ERROR instead.
 */
package tv.belsario.model.controllers.services.ecp;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ECPQueryAppsCommand sends a query message to check for app installation status
 */
public class ECPQueryAppsCommand extends Command {

    private SSDPServiceInstance ecpServiceInstance;
    private String ecpAppId;

    /**
     * Constructor
     *
     * @param ecpServiceInstance ecp service object
     * @param ecpAppId app id of the ECP app
     */
    public ECPQueryAppsCommand(SSDPServiceInstance ecpServiceInstance, String ecpAppId) {
        this.ecpServiceInstance = ecpServiceInstance;
        this.ecpAppId = ecpAppId;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        // A missing app id, service instance or control URL fails at once with BAD_ARGS and sends
        // no request; the check runs on every execution, not at construction.
        if(null == ecpAppId || null == ecpServiceInstance || null == ecpServiceInstance.mControlURL) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS","ECP service or appId is null"));
            return;
        }

        // A new parser is made on each run, so each attempt reports its own mFound.
        final ECPAppListParser ecpAppListParser = new ECPAppListParser(ecpAppId);
        // The control URL must end with a slash, since query/apps is appended directly.
        String queryAppsUrl = ecpServiceInstance.mControlURL + ECPController.CMD_QUERY_APPS;
        Logger.v(LOG_TAG, "Querying for app url " + queryAppsUrl);
        AsyncHttp.getInstance().get(queryAppsUrl, new AsyncXMLHttpResponseHandler<ECPAppListParser>(ecpAppListParser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                Logger.d(LOG_TAG, "Success: app with id " + ecpAppId + " installed? " + ecpAppListParser.mFound);
                callback.onSuccess(ecpAppListParser.mFound);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                Logger.w(LOG_TAG, "Failed query apps command");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR","Unknown ECP error check if app is available"));
            }
        });
    }
}
