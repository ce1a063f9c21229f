package tv.belsario.utils.Async;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Response handler that feeds a 2xx body to a namespace-aware SAX parser with the given handler,
 * on the network thread, then calls onSuccess; a parse error is a failure. A handler that throws
 * SAXParserSuccessInterruptionException stops the parse early, as a success.
 */
public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> extends AsyncHttpResponseHandler {

    /* Thrown by a SAX handler that has found what it needs: parsing stops and counts as success. */
    public static class SAXParserSuccessInterruptionException extends SAXException {
    }

    private final T mSaxHandler;

    public AsyncXMLHttpResponseHandler(T saxHandler) {
        mSaxHandler = saxHandler;
    }

    public abstract void onSuccess(int statusCode, Header[] headers);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error);

    @Override
    void sendResponse(int statusCode, Header[] headers, byte[] body, Throwable error) {
        if (null == error && statusCode >= 200 && statusCode < 300) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(new ByteArrayInputStream(null == body ? new byte[0] : body), mSaxHandler);
            } catch (SAXParserSuccessInterruptionException e) {
                // stopped early by the handler: success
            } catch (Exception e) {
                error = e;
            }
        }
        super.sendResponse(statusCode, headers, body, error);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error);
    }
}
