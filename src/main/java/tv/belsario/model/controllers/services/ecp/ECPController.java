/*
 * Sends remote-control requests to a device discovered over SSDP, building every request URL from
 * the service instance's control URL plus a command path. Device-info, app-availability,
 * app-launch and store-launch work is handed to command objects, each given its own retry count
 * and sometimes a timeout, while key presses are posted directly through the shared AsyncHttp
 * singleton. Key codes are turned into key names through a table filled once in the constructor.
 * The controller passes itself to a PollAppInstallDelegate as its delegator and forwards
 * cmdPollAppInstalled to it; cmdIsAppAvailable and getAppID are its side of that interface.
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

public class ECPController implements IPollAppInstallDelegator {

    private static final String LOG_TAG = ECPController.class.getSimpleName();

    public static final String CMD_QUERY_APPS = "query/apps";
    public static final String CMD_LAUNCH_APP = "launch/";
    public static final String CMD_LAUNCH_CHANNEL_STORE = "launch/11?contentID=";

    /**
     * Prefix for key-press requests: cmdSendKey appends a key name to it, so "Home" becomes
     * "keypress/Home" after the control URL.
     */
    public static final String CMD_KEY_PRESS = "keypress/";
    public static final String CMD_KEY_PRESS_HOME = "keypress/home";
    public static final String CMD_KEY_PRESS_SELECT = "keypress/select";
    public static final String CMD_KEY_PRESS_KEYBOARD_KEY = "keypress/Lit_z";

    /**
     * Application id handed to the query-apps, launch and store-launch commands and returned by
     * getAppID.
     */
    public String mECPAppId;

    private SSDPServiceInstance mECPServiceInstance;
    private PollAppInstallDelegate mDelegate;

    /**
     * Maps key codes to the key names sent after "keypress/"; any key code missing from this table
     * is dropped by cmdSendKey(KeyCode, ...) without a request or a callback.
     */
    @VisibleForTesting
    public HashMap<KeyCode, String> code2StringMap;

    public ECPController(String ecpAppId, SSDPServiceInstance ecpIns) {

        mECPAppId = ecpAppId;
        mECPServiceInstance = ecpIns;
        mDelegate = new PollAppInstallDelegate(this);
        code2StringMap = new HashMap<KeyCode, String>();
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
        // The "*" is sent exactly as written, because nothing in this class replaces it with a
        // character.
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

    public void queryDeviceInfo(ICommandCallback<Boolean> commandCallback) {
        // Two retries, with no timeout set here, so the command's own default timeout applies.
        new ECPDeviceInfoCommand(mECPServiceInstance).setRetries(2).execute(commandCallback);
    }

    @Override
    public void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback) {

        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");

        // Six retries with a 60-second timeout (60 * 1000 = 60000 ms).
        Command queryAppsCommand = new ECPQueryAppsCommand(mECPServiceInstance, mECPAppId)
                .setRetries(6)
                .setTimeout(60 * 1000);
        queryAppsCommand.execute(commandCallback);
    }

    @Override
    public String getAppID() {
        return mECPAppId;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    public void cmdLaunchApp(Map<String, String> params,
                             final ICommandCallback<Boolean> commandCallback) {

        Logger.v(LOG_TAG, "cmdLaunchApp invoked");

        String controlURL = mECPServiceInstance.mControlURL;
        // The launch commands take the control URL string rather than the service instance, and
        // this launch is given 20 retries, far more than the other commands.
        Command queryAppsCommand = new ECPLaunchAppCommand(mECPAppId, controlURL, params)
                .setRetries(20)
                .setTimeout(60 * 1000);
        queryAppsCommand.execute(commandCallback);
    }

    public void cmdLaunchAppStore(final ICommandCallback<Boolean> commandCallback) {

        Logger.v(LOG_TAG, "cmdLaunchAppStore invoked");

        String controlURL = mECPServiceInstance.mControlURL;
        Command queryAppsCommand = new ECPLaunchAppStoreCommand(mECPAppId, controlURL)
            .setRetries(6)
            .setTimeout(60 * 1000);
        queryAppsCommand.execute(commandCallback);
    }

    /**
     * If the key code is null or has no entry, HashMap.get returns null and the method returns
     * without calling commandCallback.
     */
    public void cmdSendKey(KeyCode keyCode, ICommandCallback<Boolean> commandCallback) {
        String stringCommand = code2StringMap.get(keyCode);
        if (null != stringCommand) {
            cmdSendKey(stringCommand, commandCallback);
        }
    }

    public void cmdSendKey(String key, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "sendKey with key = " + key);
        // No separator is inserted between the control URL and "keypress/", so the control URL
        // must already end with "/"; for example, a control URL ending in "/" with key "Up" gives
        // ".../keypress/Up".
        String sendKeyUrl = mECPServiceInstance.mControlURL + CMD_KEY_PRESS + key;
        // Sent as a POST with null parameters, because the key name is carried in the URL path.
        AsyncHttp.getInstance().post(sendKeyUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseArray) {
                // A non-200 status on the success path still goes to onSuccess, with FALSE rather
                // than an error, so callers must check the value.
                if (statusCode == 200) {
                    if (null != commandCallback) {
                        commandCallback.onSuccess(Boolean.TRUE);
                    }
                } else {
                    if (null != commandCallback) {
                        commandCallback.onSuccess(Boolean.FALSE);
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseArray, Throwable throwable) {
                if (null != commandCallback) {
                    // Transport failures become GENERIC_ERROR, using the throwable's message when
                    // there is one and fixed text otherwise.
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != throwable ? throwable.getLocalizedMessage() : "Unknown ECP error launching app store"));
                }
            }
        });
    }

    public void cmdWakeUp(final ICommandCallback<Boolean> aCommandCallback) {
        // Wake-up is a plain literal "z" key press, the same request path as
        // CMD_KEY_PRESS_KEYBOARD_KEY.
        cmdSendKey("Lit_z", aCommandCallback);
    }
}
