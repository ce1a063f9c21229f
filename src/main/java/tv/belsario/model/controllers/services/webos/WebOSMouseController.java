/*
 * Sends single key presses to a webOS TV over a mouse WebSocket whose URL the caller supplies. A
 * send stores the key and callback as the one pending command and opens the socket if needed. On
 * connect it writes a button message and reports success at once. A disconnect or socket error
 * marks the controller disconnected and fails any pending command. Clearing the command after
 * either outcome makes later events no-ops. Before connecting, the URL is normalized to plain ws
 * on port 3000.
 */
package tv.belsario.model.controllers.services.webos;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WebOSMouseController {
    public static final String LOG_TAG = WebOSMouseController.class
            .getSimpleName();

    /***
     * MOUSE KEYS
     */

    private final static String KEY_ENTER = "ENTER";
    final static String KEY_DASH = "DASH";

    /**
     * NONE means no command is pending, which makes connect and failure events do nothing.
     */
    private static enum CommandType {
        SEND_KEY,
        NONE
    }

    private CommandType mCommandType;
    private String mKey;
    /**
     * A single slot: only one key and callback can be pending at a time.
     */
    private ICommandCallback<Boolean> mCommandCallback;
    private AsyncWebSocket mAsyncWebSocket;
    private String mWebSocketURL;

    public WebOSMouseController(String webSocketURL) {
        mWebSocketURL = webSocketURL;
    }

    public void cmdSendEnter(ICommandCallback<Boolean> callback) {
        cmdSendKey(KEY_ENTER, callback);
    }

    /**
     * A second call before the first completes replaces the key and callback, so only the latest
     * callback will be invoked.
     */
    void cmdSendKey(String key, ICommandCallback<Boolean> callback) {
        if (null != mCommandCallback) {
            Logger.w(LOG_TAG, "Rewriting an existing command callback --- should not happen!");
        }
        mCommandType = CommandType.SEND_KEY;
        mCommandCallback = callback;
        mKey = key;
        wsConnect();
    }

    private boolean mIsConnected = false;

    private void clearCommand() {
        mCommandType = CommandType.NONE;
        mCommandCallback = null;
    }

    private void wsConnect() {
        // An open socket is reused: the key is sent at once without reconnecting.
        if (mIsConnected) {
            onWSConnect();
            return;
        }
        Logger.v(LOG_TAG, "WebSocket address = " + getWSConnectURI());
        mAsyncWebSocket = new AsyncWebSocket(getWSConnectURI(), new AsyncWebSocket.Listener() {
            @Override
            public void onConnect() {
                Logger.v(LOG_TAG, "Websocket connection success to " + getWSConnectURI());
                mIsConnected = true;
                onWSConnect();
            }

            @Override
            public void onMessage(String message) {
                Logger.v(LOG_TAG, "Websocket got message " + message);
                onWSMessage(message);
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
                Logger.v(LOG_TAG, "Websocket disconnection " + getWSConnectURI() + " code=" + code + " reason=" + reason);
                // Clearing the flag makes the next send open a new socket.
                mIsConnected = false;
                onCommandFailure(BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected: " + reason));
            }

            @Override
            public void onError(BelsarioError error) {
                Logger.v(LOG_TAG, "Websocket connection error = " + error.toString());
                mIsConnected = false;
                onCommandFailure(error);
            }
        }, null
        );
        mAsyncWebSocket.connect();
    }

    private void onWSConnect() {
        if (mCommandType == CommandType.NONE) {
            return;
        }
        if (mCommandType == CommandType.SEND_KEY) {
            sendWSKeyMessage(mKey);
            if (null != mCommandCallback) {
                Logger.v(LOG_TAG, "Calling success callback");
                // Success means the message was handed to send, not that the TV acknowledged it;
                // replies only reach onWSMessage, which logs them.
                mCommandCallback.onSuccess(true);
            }
            // Clearing here means a later disconnect finds nothing pending and reports nothing.
            clearCommand();
            return;
        }
    }

    private void onCommandFailure(BelsarioError error) {
        // With nothing pending the failure is dropped, e.g. a disconnect after a key was already
        // reported sent.
        if (mCommandType == CommandType.NONE) {
            return;
        }
        if (null != mCommandCallback) {
            mCommandCallback.onFailure(error);
        }
        clearCommand();
    }

    public void sendWSKeyMessage(String keyName) {
        // For ENTER this gives "type:button\nname:ENTER\n\n"; the empty line ends the message.
        String message = "type:button" + "\n" +
                "name:" + keyName + "\n"
                + "\n";

        // Needs mAsyncWebSocket, which only wsConnect creates.
        mAsyncWebSocket.send(message);
        Logger.v(LOG_TAG, "Sent message = " + message);
    }

    private void onWSMessage(String message) {
        Logger.v(LOG_TAG, "onWSMessage : " + message);
    }

    private URI getWSConnectURI() {
        if (mWebSocketURL.contains(WebOSController.WEBOS_SERVICE_PORT)) {
            mWebSocketURL = mWebSocketURL.replace("wss", "ws");
        } else if (mWebSocketURL.contains(WebOSController.WEBOS_SSL_SERVICE_PORT)) {
            mWebSocketURL = mWebSocketURL.replace("wss", "ws");
            mWebSocketURL = mWebSocketURL.replace(WebOSController.WEBOS_SSL_SERVICE_PORT, WebOSController.WEBOS_SERVICE_PORT);
        } else {
            Logger.v(LOG_TAG, "URL does not contain web socket port");
            mWebSocketURL = addWSPort(mWebSocketURL);
        }

        Logger.v(LOG_TAG, "Using URL =" + mWebSocketURL);
        return URI.create(mWebSocketURL);
    }

    /**
     * Matches a dotted quad whose octets run 0 to 255: 250–255, 200–249, or one to three digits
     * led by 0 or 1.
     */
    private static String IPADDRESS_PATTERN =
            "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
            "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    public static String addWSPort(String webSocketURL) {
        // Extract IP of the webOS
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(webSocketURL);
        String ip;
        if (matcher.find()) {
            ip = matcher.group();
            Logger.v(LOG_TAG, "videoURL=" + webSocketURL + " ip=" + ip);
            webSocketURL = webSocketURL.replaceAll(ip, ip + ":" + WebOSController.WEBOS_SERVICE_PORT);
        }

        Logger.v(LOG_TAG, "Final URL =" + webSocketURL);
        return webSocketURL;
    }

}
