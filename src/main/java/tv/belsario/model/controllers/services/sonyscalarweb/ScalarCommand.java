package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Base Class for sending Commands to Sony Scalar based TVs
 */
public class ScalarCommand extends Command<Boolean> {
    private final String LOG_TAG = ScalarCommand.class.getSimpleName();

    // App Call Errors
    static final String ERROR_MSG_INCORRECT_APP_ID = "App does not exist!";

    // Network Errors
    static final String ERROR_MSG_AUTH_COOKIE_NULL = "Null auth cookie";
    static final String ERROR_MSG_UNEXPECTED_STATUS_CODE = "Unexpected success code";

    // JSON Const
    static final String CLIENT_ID = "clientid";
    static final String NICKNAME = "nickname";
    static final String FUNCTION = "function";
    static final String VALUE = "value";
    static final String LEVEL = "level";
    static final String METHOD = "method";
    static final String PARAMS = "params";
    static final String COOKIE = "cookie";
    static final String ID = "id";
    static final String VERSION = "version";
    static final String URI = "uri";
    static final String DATA = "data";

    // Header Const
    static final String APPLICATION_JSON = "application/json";

    // Sony Scalar TV Action Const
    static final String ACTION_REGISTER = "actRegister";
    static final String SET_ACTIVE_APP = "setActiveApp";
    static final String GET_SYSTEM_INFO = "getSystemInformation";
    static final String GET_NETWORK_SETTINGS = "getNetworkSettings";
    static final String SET_WOL_MODE = "setWolMode";
    static final String GET_WOL_MODE = "getWolMode";
    static final String TERMINATE_APPS = "terminateApps";
    static final String GET_PLAYING_CONTENT_INFO = "getPlayingContentInfo";

    // Belsario Values to send to Sony
    static final String BELSARIO_CLIENT_ID = "Belsario Remote";
    static final String BELSARIO_NICK_NAME = "Belsario Remote";

    // JSON transaction ID
    static int idCounter = 1;
    /**
     * Each instance takes the next value of the static counter when constructed: the first command
     * gets 1, the second 2. Responses must echo this ID back.
     */
    int myID = idCounter++;

    String mAuthCookie;
    String mAppID;
    String mRequestURL;
    String mResponseString;
    ICommandCallback<Boolean> mCallback;
    /**
     * Set by notifyFailure and never cleared in these classes. Every hook checks it so that a
     * command stops after its first reported failure.
     */
    boolean mFailed;
    JSONObject mResponseJSON;
    String mError;

    /**
     * Set the authentiction Cookie to be passed in the header
     * @param authCookie - the cookie to be used in the header
     * @return the calling object after adding this cookie
     */
    public ScalarCommand setCookie(String authCookie) {
        mAuthCookie = authCookie;
        return this;
    }

    /**
     * Set the appID that we want to be used in the JSON Message to launch a specific app.
     * @param appID
     * @return the calling object after the appID has been set
     */
    public ScalarCommand setAppID(String appID) {
        mAppID = appID;
        return this;
    }

    /**
     * Set the Request URL
     * @param url to send the HTTP Request
     * @return the calling object after the request URL has been set
     */
    public ScalarCommand setRequestURL(String url) {
        mRequestURL = url;
        return this;
    }

    /**
     * Order matters. The callback is stored first so failures during building can be reported. The
     * header and body are each followed by an mFailed check, because both report problems through
     * notifyFailure and return null instead of throwing.
     */
    @Override
    protected void action(ICommandCallback<Boolean> commandCallback) {

        // Save off the callback so we can make a callback from class methods
        mCallback = commandCallback;

        HashMap<String, String> header =  createHeader();
        if (mFailed) {
            return;
        }

        JSONObject message = createJSONMessage();
        if (mFailed) {
            return;
        }

        Logger.v(LOG_TAG, "Action: sending message =" + message.toString());

        // The outcome arrives later through the two hooks below. Subclasses override them and call
        // super first so the shared checks run before their own parsing.
        AsyncHttp.getInstance().postJSON(mRequestURL, header, message, new AsyncHttpResponseHandler()  {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ScalarCommand.this.onSuccessResponse(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ScalarCommand.this.onFailureResponse(statusCode, headers, errorResponse, e);
            }
        });
    }

    /**
     * Process and report an exception
     * @param e
     */
    void notifyFailure(Throwable e) {
        // mFailed is set even when no callback is stored yet, so later steps still stop.
        mFailed = true;
        if (null != mCallback) {
            mCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
        }
    }


    /**
     * Create the header to be used for Sony Commands
     * @return the Header to be used
     */
    protected HashMap<String, String> createHeader() {
        // Create the Header
        HashMap<String, String> header = constructSonyRequestHeaderWithAuth();
        // The default header carries the cookie. Commands that run before a cookie exists override
        // this.
        return header;
    }

    /**
     * Create the JSON Message containing for a Belsario command
     * @return the message to be sent
     */
    protected JSONObject createJSONMessage() {
        // Create the JSON Object to send the message in
        JSONObject message = new JSONObject();
        // Every message starts as {"id": myID}. Subclasses add method, params and version through
        // addToRequest.
        try {
            // add in the common values
            message.put(ID, myID);
            return message;
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            return null;
        }
    }

    /**
     * Handle the network response
     * @param statusCode - the success status code
     * @param headers - headers in the response
     * @param response - the response
     */
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {

        // null responses are valid since typically we handle from headers
        mResponseString = null;
        if (null != response) {
            mResponseString = new String(response);
            Logger.v(LOG_TAG, "onSuccess: response = " + mResponseString);
        }
        Logger.v(LOG_TAG, "onSuccess: status code = " + statusCode);
        if (null != headers) {
            for (Header header : headers) {
                Logger.v(LOG_TAG, "onSuccess: header name=" + header.getName());
            }
        }

        // Only status 200 with a body continues. Example: a 204 fails with "Unexpected success
        // code : 204", and so does a 200 with no body.
        if ((statusCode != 200) || (null == mResponseString)) {
            notifyFailure(new Exception(String.format("%s : %d", ERROR_MSG_UNEXPECTED_STATUS_CODE, statusCode)));
            return;
        }

        try {
            mResponseJSON = new JSONObject(mResponseString);
        } catch (JSONException je) {
            notifyFailure(je);
            return;
        }

        try {
            // For successful calls, verify we get back the same ID as passed in
            if (!mResponseJSON.has(ID)) {
                Logger.v(LOG_TAG, "Did not find ID key in response!");
                notifyFailure(new Exception("No ID"));
                return;
            }

            // On a mismatch mResponseJSON stays set, but subclasses see mFailed and skip their
            // parsing.
            if (myID != mResponseJSON.getInt(ID)) {
                Logger.v(LOG_TAG, "Did not find correct ID value in response!");
                notifyFailure(new Exception("Wrong ID"));
            }
        } catch (JSONException je) {
            notifyFailure(je);
        }
    }

    /**
     * Handle the network response
     * @param statusCode - error status code
     * @param headers - headers in the response
     * @param errorResponse - the error response
     * @param e - the throwable exception
     */
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        Logger.v(LOG_TAG, "onFailure: status code = " + statusCode);
        if (null != headers) {
            for (Header header : headers) {
                Logger.v(LOG_TAG, "onFailure: header name=" + header.getName() + " value=" + header.getValue());
            }
        }

        // null error responses are valid, this information from the failure
        mError = null;
        // mError is reset on every call, so a body from an earlier failure is never reused.
        if (null != errorResponse) {
            mError = new String(errorResponse);
            Logger.v(LOG_TAG, "onFailure: error = " + mError);
        }
    }

    /**
     * Get the Sony Headers constructed with the authenication cookie. This is true for most
     * but not all of the Sony calls. Create this header, add the cookie to the header. If the
     * cookie hasn't been set, fail
     * @return the header to be passed back from the response
     */
    protected HashMap<String, String> constructSonyRequestHeaderWithAuth() {
        // Most commands need the cookie. Without it the command fails before anything is sent.
        if (null == mAuthCookie) {
            Logger.v(LOG_TAG, "No cookie to set in header!");
            notifyFailure(new Exception(ERROR_MSG_AUTH_COOKIE_NULL));
            return null;
        }

        HashMap<String, String> header = constructSonyRequestHeaderForJSON();
        // The cookie goes under the header key "cookie", next to Content-Type.
        header.put(COOKIE, mAuthCookie);
        return header;
    }

    /**
     * Get the Sony Headers constructed to send and receive JSON
     * @return the header to be passed back from the response
     */
    protected HashMap<String, String> constructSonyRequestHeaderForJSON() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", APPLICATION_JSON);
        return header;
    }

    /**
     * Add the message to the request - the same key names are used for all messages
     * so create the appropriate functionality here
     * @param request to which the message should be added
     * @param method - the method to be used
     * @param params - the JSON parameters to be sent
     * @return the JSONObject Request to be used to send the request
     */
    protected JSONObject addToRequest(JSONObject request, String method, JSONArray params) {
        // A null method becomes "" and null params become [], so every request carries method,
        // params and version. Example:
        // {"id":3,"method":"setActiveApp","params":[{"uri":"…","data":""}],"version":"1.0"}.
        try {
            if (null == method) {
                method = "";
            }
            if (null == params) {
                params = new JSONArray();
            }

            request.put(METHOD, method);
            request.put(PARAMS, params);

            // Add the remaining values to the message
            request.put(VERSION, "1.0");
        } catch (JSONException e) {
            e.printStackTrace();
            notifyFailure(e);
        }
        return request;
    }

    /**
     * Find the authentication cookie in the header
     * @param header to be searched for the cookie
     * @return the string value of the cookie
     */
    protected String getCookieFromHeader(String header) {
        // Parts are not trimmed, and the whole part is returned including its key. Example:
        // "auth=abc; Path=/" gives "auth=abc". After a "; " separator a part starts with a space,
        // so it will not match.
        String[] keyvalues = header.split(";");
        for (String keyvalue : keyvalues) {
            if (keyvalue.startsWith("auth")) {
                Logger.v(LOG_TAG, "Cookie found");
                return keyvalue;
            }
        }
        // Null when no part matches. Callers store this in mAuthCookie, and a later header built
        // with the cookie then fails.
        return null;
    }
}
