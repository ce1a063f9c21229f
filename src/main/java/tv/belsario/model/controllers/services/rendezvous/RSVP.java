/*
 * Registers a rendezvous between this remote device and a screen by POSTing a JSON record to the
 * URL held in sSetURL. cmdSetRSVP wraps the request in a SetRSVPCommand with three retries set and
 * runs it. The command builds the body, sends it and reports Boolean.TRUE only when the reply is
 * HTTP 200 with JSON whose status equals success; every other outcome becomes a BelsarioError.
 */
package tv.belsario.model.controllers.services.rendezvous;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class RSVP {
    private static final String LOG_TAG = RSVP.class.getSimpleName();

    private final static String RSVP_SET_URL = "https://staging-rsvp.service.example/screen/set";

    /** Where the rendezvous is set: the staging service by default; tests point it at a stand-in. */
    public static String sSetURL = RSVP_SET_URL;

    // RSVP Keys
    private final static String RSVP_DATA_KEY = "data";
    private final static String RSVP_APP_ID_KEY = "app_id";
    private final static String RSVP_SCREEN_DEVICE_TYPE_KEY = "screen_device_type";
    private final static String RSVP_SCREEN_DEVICE_ID_KEY = "screen_device_id";
    private final static String RSVP_REMOTE_DEVICE_ID_KEY = "remote_device_id";
    private final static String RSVP_VGA_APPLET_ID_KEY = "vga_applet_id";

    // RSVP Response Keys
    private final static String RSVP_RESPONSE_STATUS_KEY = "status";
    private final static String RSVP_RESPONSE_STATUS_SUCCESS_VALUE = "success";

    /**
     * appletID may be null, in which case the record carries no applet field; the result arrives
     * only through commandCallback.
     */
    public void cmdSetRSVP(String appID, String appletID, String deviceType, String deviceID, ICommandCallback<Boolean> commandCallback) {

        SetRSVPCommand command = new SetRSVPCommand(appID, appletID, deviceType, deviceID);
        command.setRetries(3).execute(commandCallback);
    }

    private class SetRSVPCommand extends Command<Boolean> {

        private String mAppID;
        private String mAppletID;
        private String mDeviceType;
        private String mDeviceID;

        public SetRSVPCommand(String appID, String appletID, String deviceType, String deviceID) {
            mAppID = appID;
            mAppletID = appletID;
            mDeviceID = deviceID;
            mDeviceType = deviceType;

            Logger.v(LOG_TAG, "DeviceType=" + mDeviceType + " DeviceId=" + mDeviceID);
        }

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {
            Logger.v(LOG_TAG, "In SetRSVPCommand");

            JSONObject request = new JSONObject();

            try {
                // Example body:
                // {"data":{"app_id":"a","screen_device_type":"t","screen_device_id":"s","remote_device_id":"r"}},
                // plus "vga_applet_id" when an applet is given.
                JSONObject data = new JSONObject();
                data.put(RSVP_APP_ID_KEY, mAppID);
                data.put(RSVP_SCREEN_DEVICE_TYPE_KEY, mDeviceType);
                data.put(RSVP_SCREEN_DEVICE_ID_KEY, mDeviceID);
                // The remote device id is not a parameter; it is read from ConfigManager each time
                // the command runs.
                data.put(RSVP_REMOTE_DEVICE_ID_KEY, ConfigManager.getInstance().getDeviceID());

                if (null != mAppletID) {
                    data.put(RSVP_VGA_APPLET_ID_KEY, mAppletID);
                }

                request.put(RSVP_DATA_KEY, data);

                Logger.v(LOG_TAG, "RSVP request = " + request.toString());

            } catch (JSONException e) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            }

            // sSetURL is read when the command runs, so reassigning it changes where later
            // commands post.
            AsyncHttp.getInstance().postJSON(sSetURL, request, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String responseString = null;
                    if (null != response) {
                        responseString = new String(response);
                    }

                    // Status and body are both checked: a 204 or an empty body on a success
                    // callback ends as COMMAND_FAILED, not as false.
                    if (statusCode == 200 && null != responseString) {
                        try {
                            Logger.v(LOG_TAG, "Response =" + responseString);
                            JSONObject jo = new JSONObject(responseString);

                            // See if status : success is there
                            if (RSVP_RESPONSE_STATUS_SUCCESS_VALUE.equalsIgnoreCase(jo.getString(RSVP_RESPONSE_STATUS_KEY))) {
                                Logger.v(LOG_TAG, "Success!");
                                commandCallback.onSuccess(Boolean.TRUE);
                            } else {

                                Logger.v(LOG_TAG, "Got success but got wrong json");
                                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Received incorrect JSON response"));
                            }

                        } catch (JSONException je) {
                            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", je.getLocalizedMessage()));
                        }
                    } else {
                        commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incorrect status code"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    // Transport or HTTP failures carry the throwable's message when there is one,
                    // else a fixed text.
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", e != null ? e.getLocalizedMessage(): "Unknown error setting RSVP"));
                }
            });
        }
    }
}
