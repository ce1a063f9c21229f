package tv.belsario.utils.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Response handler that parses the body as JSON: an object, an array, or plain text (String).
 * An empty body is a null JSONObject; a body that is not valid JSON is a failure with a null
 * JSONObject.
 */
public abstract class AsyncJSONHttpResponseHandler extends AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, JSONObject response);

    public abstract void onSuccess(int statusCode, Header[] headers, JSONArray response);

    public abstract void onSuccess(int statusCode, Header[] headers, String response);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse);

    public abstract void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Object response;
        try {
            response = parse(responseBody);
        } catch (JSONException e) {
            onFailure(statusCode, headers, e, (JSONObject) null);
            return;
        }
        if (response instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) response);
        } else if (response instanceof String) {
            onSuccess(statusCode, headers, (String) response);
        } else {
            onSuccess(statusCode, headers, (JSONObject) response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Object response;
        try {
            response = parse(responseBody);
        } catch (JSONException e) {
            response = new String(responseBody);
        }
        if (response instanceof JSONArray) {
            onFailure(statusCode, headers, error, (JSONArray) response);
        } else if (response instanceof String) {
            onFailure(statusCode, headers, (String) response, error);
        } else {
            onFailure(statusCode, headers, error, (JSONObject) response);
        }
    }

    /* JSONObject, JSONArray, String, or null for an empty body. */
    private static Object parse(byte[] body) throws JSONException {
        String text = null == body ? "" : new String(body).trim();
        if (text.isEmpty()) return null;
        if (text.startsWith("{") || text.startsWith("[")) return new JSONTokener(text).nextValue();
        return text;
    }
}
