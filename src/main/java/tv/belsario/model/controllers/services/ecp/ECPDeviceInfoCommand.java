/*
 * Fetches the device's query/device-info XML through an AsyncXMLHttpResponseHandler built with an
 * ECPDeviceInfoXmlParser, which writes fields such as serial number and MAC addresses into the
 * shared service instance. The callback only learns true or a GENERIC_ERROR; the parsed values are
 * read from the service instance itself.
 */
package tv.belsario.model.controllers.services.ecp;

import android.net.Uri;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ECPDeviceInfoCommand queries the device info of an ECP device
 */
public class ECPDeviceInfoCommand extends Command {

    private SSDPServiceInstance ecp;

    /**
     * Constructor
     *
     * @param ecpServiceInstance ecp service object
     */
    public ECPDeviceInfoCommand(SSDPServiceInstance ecpServiceInstance) {
        ecp = ecpServiceInstance;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        final ECPDeviceInfoXmlParser ecpDeviceInfoXmlParser = new ECPDeviceInfoXmlParser(ecp);
        // path() replaces any path already on the control URL rather than appending to it, so the
        // request always goes to /query/device-info on the control URL's host.
        String url = Uri.parse(ecp.mControlURL).buildUpon().path("/query/device-info").build().toString();
        AsyncHttp.getInstance().get(url, new AsyncXMLHttpResponseHandler<ECPDeviceInfoXmlParser>(ecpDeviceInfoXmlParser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                Logger.d(LOG_TAG, "Success getting deviceinfo");
                // Reports plain true; the parsed fields are reached through the service instance
                // passed to the constructor.
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                Logger.w(LOG_TAG, "Failed getting deviceinfo");
                callback.onFailure(BelsarioError.newError(
                        "GENERIC_ERROR",
                        "ECPDeviceInfoCommand failed"));
            }
        });
    }
}
