package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Receives the outcome of an AsyncHttp request. A 2xx status reaches onSuccess; any other status
 * reaches onFailure with that status and the body, and a request that got no response reaches
 * onFailure with status 0. The callbacks run on the thread that created the handler when it has a
 * Looper (e.g. the UI thread), else on the network thread.
 */
public abstract class AsyncHttpResponseHandler {

    private final Handler mHandler = null != Looper.myLooper() ? new Handler(Looper.myLooper()) : null;

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /* Called by AsyncHttp on the network thread; error is null when a response arrived. */
    void sendResponse(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (null == error && statusCode >= 200 && statusCode < 300) {
                    onSuccess(statusCode, headers, body);
                } else {
                    onFailure(statusCode, headers, body, null != error ? error : new IOException("HTTP status " + statusCode));
                }
            }
        };
        if (null != mHandler) {
            mHandler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
