/*
 * Sends ECP requests to one device, given by the SSDP service instance, about one app whose id is
 * fixed at construction. Device-info, app-list, app-launch and channel-store requests are each
 * wrapped in a Command subclass with its own retry count and timeout, and the caller's callback is
 * passed straight through. Key presses are posted directly with AsyncHttp. Install polling is
 * handed to a PollAppInstallDelegate built around this controller, which serves as its
 * IPollAppInstallDelegator by supplying cmdIsAppAvailable and getAppID. Every request URL is built
 * by appending a path to the service's control URL.
 */
package tv.belsario.model.controllers.services.ecp;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ECPController sends commands to ECP capable devices
 */
public class ECPController implements IPollAppInstallDelegator {

    private static final String LOG_TAG = ECPController.class.getSimpleName();

    /**
     * Path appended to the control URL by ECPQueryAppsCommand to fetch the installed-app list.
     */
    public static final String CMD_QUERY_APPS = "query/apps";
    public static final String CMD_LAUNCH_APP = "launch/";
    /**
     * Used by ECPLaunchAppStoreCommand, which appends the app id directly after the equals sign as
     * the content ID.
     */
    public static final String CMD_LAUNCH_CHANNEL_STORE = "launch/11?contentID=";
    public static final String CMD_KEY_PRESS = "keypress/";
    public static final String CMD_KEY_PRESS_HOME = "keypress/home";
    public static final String CMD_KEY_PRESS_SELECT = "keypress/select";
    public static final String CMD_KEY_PRESS_KEYBOARD_KEY = "keypress/Lit_z";

    private SSDPServiceInstance mECPServiceInstance;
    private String mECPAppId;

    private PollAppInstallDelegate mDelegate;

    /**
     * Maps each supported KeyCode to the key name placed after keypress/ in the request path; a
     * KeyCode missing from this map cannot be sent through cmdSendKey(KeyCode).
     */
    @VisibleForTesting
    public HashMap<KeyCode, String> code2StringMap;

    /**
     * Constructor
     *
     * @param appId          appId of the ECP app
     * @param ecp            ECP service object
     */
    public ECPController(String appId,
                         SSDPServiceInstance ecp) {
        mECPAppId = appId;
        mECPServiceInstance = ecp;
        // The delegate is given this controller, so the app id and availability check it works
        // with come from this object.
        mDelegate = new PollAppInstallDelegate(this);

        code2StringMap = new HashMap<>();
        code2StringMap.put(KeyCode.KEY_CODE_HOME, "Home");
        code2StringMap.put(KeyCode.KEY_CODE_REV, "Rev");
        code2StringMap.put(KeyCode.KEY_CODE_FWD, "Fwd");
        code2StringMap.put(KeyCode.KEY_CODE_PLAY, "Play");
        code2StringMap.put(KeyCode.KEY_CODE_SELECT, "Select");
        code2StringMap.put(KeyCode.KEY_CODE_LEFT, "Left");
        code2StringMap.put(KeyCode.KEY_CODE_RIGHT, "Right");
        code2StringMap.put(KeyCode.KEY_CODE_DOWN, "Down");
        code2StringMap.put(KeyCode.KEY_CODE_UP, "Up");
        code2StringMap.put(KeyCode.KEY_CODE_BACK, "Back");
        code2StringMap.put(KeyCode.KEY_CODE_INSTANT_REPLAY, "InstantReplay");
        code2StringMap.put(KeyCode.KEY_CODE_INFO, "Info");
        code2StringMap.put(KeyCode.KEY_CODE_BACKSPACE, "Backspace");
        code2StringMap.put(KeyCode.KEY_CODE_SEARCH, "Search");
        code2StringMap.put(KeyCode.KEY_CODE_ENTER, "Enter");
        code2StringMap.put(KeyCode.KEY_CODE_LITERAL, "Lit_*");
        code2StringMap.put(KeyCode.KEY_CODE_0, "Lit_0");
        code2StringMap.put(KeyCode.KEY_CODE_1, "Lit_1");
        code2StringMap.put(KeyCode.KEY_CODE_2, "Lit_2");
        code2StringMap.put(KeyCode.KEY_CODE_3, "Lit_3");
        code2StringMap.put(KeyCode.KEY_CODE_4, "Lit_4");
        code2StringMap.put(KeyCode.KEY_CODE_5, "Lit_5");
        code2StringMap.put(KeyCode.KEY_CODE_6, "Lit_6");
        code2StringMap.put(KeyCode.KEY_CODE_7, "Lit_7");
        code2StringMap.put(KeyCode.KEY_CODE_8, "Lit_8");
        code2StringMap.put(KeyCode.KEY_CODE_9, "Lit_9");
    }

    // Query device info
    public void queryDeviceInfo(ICommandCallback<Boolean> commandCallback) {
        // Runs ECPDeviceInfoCommand with 2 retries and no timeout set here; the fetched
        // device-info fields end up in the same service instance this controller holds.
        new ECPDeviceInfoCommand(mECPServiceInstance).setRetries(2).execute(commandCallback);
    }

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");
        // The callback receives whether the app id was found in the device's app list, with 6
        // retries and a timeout of 60000.
        Command queryAppsCommand = new ECPQueryAppsCommand(mECPServiceInstance, mECPAppId).setRetries(6).setTimeout(60000L);
        queryAppsCommand.execute(commandCallback);
    }

    @Override
    public String getAppID() {
        return mECPAppId;
    }

    public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback) {
        // Polling is done entirely by the delegate built in the constructor.
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    public void cmdLaunchApp(final Map<String, String> launchParams,
                             final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");

        String controlURL = mECPServiceInstance.mControlURL;

        // Launching gets the most retries of any command here, 20, with a timeout of 60000;
        // launchParams go unchanged with the POST.
        Command launchAppCommand = new ECPLaunchAppCommand(mECPAppId, controlURL, launchParams).setRetries(20).setTimeout(60000L);

        launchAppCommand.execute(commandCallback);
    }

    public void cmdLaunchAppStore(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchAppStore invoked");

        String controlURL = mECPServiceInstance.mControlURL;

        // Channel store launch uses 6 retries and a timeout of 60000, the same as the availability
        // query.
        Command launchAppStoreCommand = new ECPLaunchAppStoreCommand(mECPAppId, controlURL).setRetries(6).setTimeout(60000L);
        launchAppStoreCommand.execute(commandCallback);
    }

    public void cmdSendKey(KeyCode keyCode, final ICommandCallback<Boolean> commandCallback) {
        String stringCommand = code2StringMap.get(keyCode);
        // An unmapped key code is dropped: no request is sent and the callback is never called.
        if (null != stringCommand) {
            cmdSendKey(stringCommand, commandCallback);
        }
    }

    public void cmdSendKey(String key, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "sendKey with key = " + key);

        // No separator is inserted, so the control URL must end with a slash; for key Select the
        // URL is the control URL followed by keypress/Select.
        String sendKeyUrl = mECPServiceInstance.mControlURL + CMD_KEY_PRESS + key;

        // Posts with no parameters, so the key name in the path is the whole request.
        AsyncHttp.getInstance().post(sendKeyUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only HTTP 200 counts as an accepted key press
                if (statusCode == 200) {
                    if (null != commandCallback) {
                        commandCallback.onSuccess(true);
                    }
                } else {
                    // Any other status the HTTP layer delivers as success, such as 204, is
                    // reported as onSuccess(false) rather than as a failure.
                    if (null != commandCallback) {
                        commandCallback.onSuccess(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failures become a GENERIC_ERROR carrying the throwable's localized
                // message, or a fixed message when no throwable is given; a null callback is
                // skipped.
                if (null != commandCallback) {
                    commandCallback.onFailure(BelsarioError.newError(
                            "GENERIC_ERROR",
                            (null != error) ? error.getLocalizedMessage() : "Unknown ECP error launching app store"));
                }
            }
        });

    }

    public void cmdWakeUp(final ICommandCallback<Boolean> commandCallback) {
        // Sends the same Lit_z key that CMD_KEY_PRESS_KEYBOARD_KEY names, so success and failure
        // follow cmdSendKey(String).
        cmdSendKey("Lit_z", commandCallback);
    }


}
