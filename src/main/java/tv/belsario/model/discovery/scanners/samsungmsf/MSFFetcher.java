/*
 * Fetches a device's MSF service description over HTTP and copies its fields into the
 * MSFServiceInstance it was given. cmdGetServiceInfo wraps the request in a GetServiceInfoCommand
 * with two retries. The command's action issues an asynchronous GET on the instance's service URL,
 * parses the JSON reply, checks its id against the instance's SID, fills in name, type and device
 * fields, and returns that same instance through the callback. Transport failures, malformed JSON
 * and id mismatches are reported to the callback as GENERIC_ERROR failures. decodeXmlString turns
 * entities in the reported name into plain characters.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.text.Html;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Class that fetches/updates data by interacting with the MSF service
 */
public class MSFFetcher {
    public static final String LOG_TAG = MSFFetcher.class.getSimpleName();


    /**
     * The instance passed in is the object filled in and handed back on success; nothing here
     * copies it first.
     */
    public void cmdGetServiceInfo(MSFServiceInstance serviceInstance, final ICommandCallback<MSFServiceInstance> commandCallback) {
        GetServiceInfoCommand command = new GetServiceInfoCommand(serviceInstance);
        // The retry count is set on the command before execute starts the first attempt.
        command.setRetries(2).execute(commandCallback);
    }

    @VisibleForTesting
    class GetServiceInfoCommand extends Command<MSFServiceInstance> {
        private MSFServiceInstance mServiceInstance;
        /**
         * The URL is captured at construction, so later changes to the instance's URL do not
         * redirect a request that is already built.
         */
        private String mServiceURL;

        public GetServiceInfoCommand(MSFServiceInstance si) {
            super();
            mServiceInstance = si;
            mServiceURL = si.mServiceURL;
        }

        @Override
        protected void action(final ICommandCallback<MSFServiceInstance> commandCallback) {

            Logger.v(LOG_TAG, "Fetching service data = " + mServiceURL);

            AsyncHttp.getInstance().getFast(mServiceURL, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (null != response) {
                        try {
                            // The body is decoded as UTF-8 before it is parsed as JSON.
                            String str = new String(response, "UTF-8");

                            Logger.v(LOG_TAG, "response =" + str);
                            JSONObject jo = new JSONObject(str);
                            // getJSONObject throws JSONException when "device" is absent, so a
                            // reply without it reaches the JSON failure branch before the id check
                            // runs.
                            JSONObject device = jo.getJSONObject("device");

                            String id = jo.optString("id");

                            // A missing or empty id is accepted; otherwise the id must equal the
                            // SID ignoring case, so SID "uuid:ABC" matches id "uuid:abc". This
                            // stops a reply from another device at the same URL from overwriting
                            // this instance.
                            if (id.isEmpty() || mServiceInstance.mSID.equalsIgnoreCase(jo.optString("id"))) {


                                // Each field is copied only when its key is present, so an absent
                                // key keeps the value the instance already held.
                                if (jo.has("name")) {
                                    String name = jo.getString("name");
                                    mServiceInstance.mFriendlyName = decodeXmlString(name);
                                }

                                if (jo.has("type"))
                                    mServiceInstance.mManufacturer = jo.getString("type");

                                if (device.has("modelName"))
                                    mServiceInstance.mModelName = device.getString("modelName");
                                if(device.has("model")) {
                                    mServiceInstance.mModelNumber = device.getString("model");
                                }

                                if (device.has("id"))
                                    mServiceInstance.mDeviceID = device.getString("id");

                                // This runs after the "id" check, so when both keys are present
                                // "udn" is the value left in mDeviceID.
                                if (device.has("udn"))
                                    mServiceInstance.mDeviceID = device.getString("udn");

                                if (device.has("ssid"))
                                    mServiceInstance.mWifiBSSID = device.getString("ssid");

                                // The same wifiMac value fills both MAC fields.
                                if (device.has("wifiMac")) {
                                    mServiceInstance.mMACAddress = device.getString("wifiMac");
                                    mServiceInstance.mWifiMac = device.getString("wifiMac");
                                }

                                if (device.has("ip")) {
                                    mServiceInstance.mInternalIP = device.getString("ip");
                                }

                                // Called after mInternalIP may have been refreshed from "ip", so
                                // it sees the newest address.
                                mServiceInstance.setIPAsDeviceMapID();

                                commandCallback.onSuccess(mServiceInstance);
                            } else {
                                Logger.w(LOG_TAG, String.format("FILTERING: Received response with wrong SID! sid=%s, id=%s", mServiceInstance.mSID, jo.optString("id")));
                                if (null != commandCallback)
                                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ID mismatch"));
                            }
                        } catch (UnsupportedEncodingException e) {
                            Logger.w(LOG_TAG, Log.getStackTraceString(e));
                        } catch (JSONException e) {
                            // Reached for malformed JSON and for a missing "device" object; both
                            // are reported as an invalid response.
                            Logger.w(LOG_TAG, Log.getStackTraceString(e));
                            if (null != commandCallback)
                                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid MSF service info response"));
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // When no throwable is supplied, a fixed message is used as the error text.
                    String errorString = null != e ? e.getLocalizedMessage():"Unknown error getting MSF service info";
                    Logger.v(LOG_TAG, "FAILED get to mVideoURL=" + mServiceURL + " with status=" + statusCode + " and error=" + errorString);
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                }
            });
        }
    }

    /*
       The service name reported by MSF may contain encoded entities. This method decodes them
     */

    @VisibleForTesting
    String decodeXmlString(String encodedString) {
        // Html.fromHtml turns entities into characters, for example "A&amp;B" becomes "A&B", and
        // drops any markup tags.
        return Html.fromHtml(encodedString).toString();
    }

}
