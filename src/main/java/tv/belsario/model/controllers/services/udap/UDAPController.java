package tv.belsario.model.controllers.services.udap;

import java.util.HashMap;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * LG NetCast UDAP 2.0: XML envelopes POSTed to the TV on port 8080. Pairing shows a key on the
 * TV and pairs with the key the user enters; the key is kept per service so later checks pair
 * without the user. The store page and the OK key are sent as UDAP commands.
 */
public class UDAPController {

    private static final String LOG_TAG = UDAPController.class.getSimpleName();

    private static final String UDAP_URL = "http://%s:8080/udap/api/";
    private static final String PATH_PAIRING = "pairing";
    private static final String PATH_COMMAND = "command";
    private static final String PATH_APPTOAPP_COMMAND = "apptoapp/command";
    private static final String KEY_CODE_OK = "20";
    private static final String NO_PIN_KEY = "NONE";

    private String mAppStoreId;
    private SSDPServiceInstance mUDAPServiceInstance;

    public UDAPController(String appStoreId, SSDPServiceInstance udapServiceInstance) {
        mAppStoreId = appStoreId;
        mUDAPServiceInstance = udapServiceInstance;
    }

    //////////////////////////////////////////////////////////////
    // Pairing
    //////////////////////////////////////////////////////////////

    /**
     * Answers true when the stored key still pairs. Otherwise the TV is asked to show its key and
     * the answer is false.
     */
    public void cmdCheckPairingKey(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdCheckPairingKey invoked");

        String pinKey = BelsarioStorage.getNetCastPinKey(mUDAPServiceInstance.mBelsarioUniqueID);
        if (NO_PIN_KEY.equalsIgnoreCase(pinKey)) {
            showKey(commandCallback);
            return;
        }

        cmdConfirmPairingKey(pinKey, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isPaired) {
                if (isPaired) {
                    commandCallback.onSuccess(true);
                } else {
                    showKey(commandCallback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }

    /**
     * Answers true and stores the key when the TV accepts it, false when it refuses it.
     */
    public void cmdConfirmPairingKey(final String pinKey, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdConfirmPairingKey invoked");

        send(PATH_PAIRING, envelope("pairing", "hello", "<value>" + pinKey + "</value><port>8080</port>"), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isPaired) {
                if (isPaired) {
                    BelsarioStorage.setNetCastPinKey(mUDAPServiceInstance.mBelsarioUniqueID, pinKey);
                }
                commandCallback.onSuccess(isPaired);
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }

    private void showKey(final ICommandCallback<Boolean> commandCallback) {
        send(PATH_PAIRING, envelope("pairing", "showKey", ""), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean shown) {
                // The key is on the TV screen now; the device is not paired yet
                commandCallback.onSuccess(false);
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }

    //////////////////////////////////////////////////////////////
    // App store
    //////////////////////////////////////////////////////////////

    /**
     * Opens the LG Smart World page of mAppStoreId.
     */
    public void cmdLaunchAppStore(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchAppStore invoked for " + mAppStoreId);

        send(PATH_APPTOAPP_COMMAND, envelope("command", "SearchCMDPlaySDPContent",
                "<content_type>4</content_type><conts_exec_type></conts_exec_type>"
                        + "<conts_plex_type_flag></conts_plex_type_flag><conts_search_id></conts_search_id>"
                        + "<conts_age>12</conts_age><exec_id></exec_id><item_id>" + mAppStoreId + "</item_id>"
                        + "<app_type>S</app_type>"), commandCallback);
    }

    /**
     * Presses OK on the TV, which confirms the install button of the store page.
     */
    public void confirmAppInstall(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "confirmAppInstall invoked");

        send(PATH_COMMAND, envelope("command", "HandleKeyInput", "<value>" + KEY_CODE_OK + "</value>"), commandCallback);
    }

    //////////////////////////////////////////////////////////////
    // Implementation
    //////////////////////////////////////////////////////////////

    private static String envelope(String apiType, String name, String fields) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"" + apiType + "\">"
                + "<name>" + name + "</name>" + fields + "</api></envelope>";
    }

    /**
     * Answers true on a 2xx reply and false when the TV refuses with 401 (not paired, or a wrong
     * key). Anything else is a failure.
     */
    private void send(final String path, String xml, final ICommandCallback<Boolean> commandCallback) {
        String url = String.format(UDAP_URL, mUDAPServiceInstance.getRealIP()) + path;
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml; charset=utf-8");
        headers.put("User-Agent", "UDAP/2.0");

        AsyncHttp.getInstance().postXML(url, headers, xml, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                commandCallback.onSuccess(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (401 == statusCode) {
                    commandCallback.onSuccess(false);
                    return;
                }
                String errorString = (null != error) ? error.getLocalizedMessage() : "unknown";
                Logger.w(LOG_TAG, "UDAP " + path + " failed with status=" + statusCode + " error=" + errorString);
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "UDAP " + path + " error: " + errorString));
            }
        });
    }
}
