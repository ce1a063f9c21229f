/*
 * Asks the TV what is playing and reports TRUE to the callback only when the first result entry
 * has both source and uri equal to "unknown"; every other reply reports FALSE. The request goes
 * out through ScalarCommand.action with the default header, so a cookie must be set through
 * setCookie first. The base onSuccessResponse checks the reply before this code reads it: it sets
 * mFailed on a non-200 status, an empty body, unparsable JSON or a mismatched id.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Class to check if some app is running.
 */
public class CheckAnyAppIsRunningScalarCommand extends ScalarCommand {
    private final String LOG_TAG = CheckAnyAppIsRunningScalarCommand.class.getSimpleName();

    @Override
    protected JSONObject createJSONMessage() {
        JSONObject request = super.createJSONMessage();

        if (!mFailed) {
            request = addToRequest(request, GET_PLAYING_CONTENT_INFO, null);
        }

        return request;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        super.onSuccessResponse(statusCode, headers, response);

        if (!mFailed) {
            try {
                // Parse the response and determine if it worked
                if (mResponseJSON.has("result")) {
                    JSONArray ja = mResponseJSON.getJSONArray("result");
                    // An empty result array makes getJSONObject throw, which goes to notifyFailure
                    // rather than reporting FALSE.
                    JSONObject sourceInfo = ja.getJSONObject(0);

                    if (sourceInfo.has("source") && sourceInfo.has("uri")) {
                        if (sourceInfo.getString("source") .equals( "unknown") && sourceInfo.getString("uri").equals("unknown") ) {
                            Logger.v(LOG_TAG, "onSuccess: some web app is running!");
                            mCallback.onSuccess(Boolean.TRUE);
                            return;
                        }
                    }
                }

                // Replies with no result key, or with any other source or uri value, end here.
                Logger.v(LOG_TAG, "onSuccess: NO web app is running!");
                mCallback.onSuccess(Boolean.FALSE);

            } catch (JSONException e) {
                e.printStackTrace();
                notifyFailure(e);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            notifyFailure(e);
        }
    }
}
