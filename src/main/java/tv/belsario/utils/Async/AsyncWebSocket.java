package tv.belsario.utils.Async;

import java.net.URI;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import tv.belsario.utils.BelsarioError;

/**
 * A websocket client over OkHttp. connect() opens it; the listener hears of the connection,
 * messages, the close (code and reason) and errors (WEB_SOCKET_ERROR), on OkHttp's thread.
 */
public class AsyncWebSocket {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(BelsarioError error);
    }

    private static final OkHttpClient sClient = new OkHttpClient();

    private final URI mURI;
    private final Listener mListener;
    private final List<Header> mExtraHeaders;
    private WebSocket mWebSocket;

    public AsyncWebSocket(URI uri, Listener listener, List<Header> extraHeaders) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
    }

    public void connect() {
        Request.Builder builder = new Request.Builder().url(mURI.toString());
        if (null != mExtraHeaders) {
            for (Header header : mExtraHeaders) {
                builder.header(header.getName(), header.getValue());
            }
        }
        mWebSocket = sClient.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mListener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mListener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mListener.onError(BelsarioError.newError("WEB_SOCKET_ERROR", String.valueOf(t.getMessage())));
            }
        });
    }

    public void send(String message) {
        mWebSocket.send(message);
    }
}
