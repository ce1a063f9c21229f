package tv.belsario.sync.message;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * A message between the SDK (the sender, on the phone) and the receiver app on the TV, carried by
 * a sync channel (PubNub or a Google Cast custom channel).
 *
 * Wire form: every message is one JSON object of the same shape.
 * <pre>
 * {
 *   "name":   kind of message (below),
 *   "type":   "req" or "rsp" for hello and getVideoInfo, "" otherwise,
 *   "header": {"ss": sender type ("android" from this SDK), "senderID": id of the sending channel},
 *   "param":  the one argument of: stop, exit (reason, e.g. "stop_by_user", "user_invoked_disconnect"),
 *             seek (position in ms, as a string), closedCaptions (track id, "" = captions off),
 *             launchApplet (applet id); absent otherwise,
 *   "data":   the kind's fields, {} when it has none
 * }
 * </pre>
 * Kinds and their data (times in ms; a missing key reads as "", 0, false, and
 * videoStatus/adStatus as "UNKNOWN"):
 * <ul>
 * <li>SDK to receiver: "start" {videoPosition, guid, title, videoURL, isLive, imageURL,
 *     videoDescription, cuepoints [ms, ...], customMetadata {}, protocolType, drmType,
 *     drmLicenseURL, drmCustomData, customStreamInfo {}}; "stop", "play", "pause", "seek",
 *     "closedCaptions", "exit", "launchApplet" (no data); "event" {eventName, eventData {}}.</li>
 * <li>Receiver to SDK: "videoStatus" {guid, videoStatus (LOADING, BUFFERING, PLAYING,
 *     PAUSED_BY_USER, PAUSED_BY_AD, FINISHED, INTERRUPTED, FAILED, UNKNOWN), videoPosition,
 *     videoDuration, videoURL, isLive, title, subTitle, imageURL, videoDescription, volumeLevel
 *     (0-100), closedCaptions {"currentTrack": {"trackId", "languageCode"} or absent,
 *     "availableTracks": [{"trackId", "languageCode"}, ...]}, mayPlayPause, maySeekForward,
 *     maySeekBackward, mayShowCaptions, mayAdjustVolume, hasAd, adID, adStatus, adPosition,
 *     adDuration, adQuartile}; "olleh" (the receiver app is exiting).</li>
 * <li>Both ways: "hello" with type "req" asks the other side to answer with a hello "rsp" (the SDK
 *     counts any message as the answer). A receiver's hello carries the videoStatus data above
 *     plus videoInProgress (true while a video is loaded).</li>
 * <li>Sender tester: the receiver asks "getVideoInfo" "req" {guid}; the SDK answers "rsp" with
 *     the start data (no videoPosition) or error {"code", "message"}.</li>
 * </ul>
 * Each channel stamps its own header on what it sends and drops what comes back with its own
 * senderID (a PubNub subscriber also receives what it publishes).
 */
public class SyncMessage {

    private static final String LOG_TAG = "SyncMessage";

    public static class Header {
        public String ss;
        public String senderID;
    }

    private final String mName;
    private String mType = "";
    private final Header mHeader = new Header();
    private String mParam;
    protected JSONObject mData = new JSONObject();

    public SyncMessage(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Header getHeader() {
        return mHeader;
    }

    public void setParam(String param) {
        mParam = param;
    }

    /**
     * Short status for logs: the kind of message; a video status message gives its video status.
     */
    public String getStatus() {
        return mName;
    }

    protected void put(String key, Object value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Can't set " + key + ": " + e.getMessage());
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", mName);
            json.put("type", mType);
            json.put("header", new JSONObject().put("ss", mHeader.ss).put("senderID", mHeader.senderID));
            json.put("param", mParam);
            json.put("data", mData);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Can't write message: " + e.getMessage());
        }
        return json;
    }

    public static SyncMessage fromJSON(String wire) throws JSONException {
        JSONObject json = new JSONObject(wire);
        String name = json.optString("name");
        SyncMessage msg;
        switch (name) {
            case "hello": msg = new HelloMessage(); break;
            case "olleh": msg = new OllehMessage(); break;
            case "videoStatus": msg = new VideoStatusMessage(); break;
            case "start": msg = new StartMessage(0); break;
            case "stop": msg = new StopMessage(); break;
            case "exit": msg = new ExitMessage(); break;
            case "play": msg = new PlayMessage(); break;
            case "pause": msg = new PauseMessage(); break;
            case "seek": msg = new SeekMessage(0); break;
            case "closedCaptions": msg = new ClosedCaptionsMessage(""); break;
            case "launchApplet": msg = new LaunchAppletMessage(""); break;
            case "event": msg = new SyncMessageEvent(); break;
            case "getVideoInfo": msg = new SenderTestGetVideoInfoMessage(); break;
            default: msg = new SyncMessage(name);
        }
        msg.mType = json.optString("type");
        JSONObject header = json.optJSONObject("header");
        if (null != header) {
            msg.mHeader.ss = header.optString("ss", null);
            msg.mHeader.senderID = header.optString("senderID", null);
        }
        msg.mParam = json.optString("param", null);
        JSONObject data = json.optJSONObject("data");
        msg.mData = (null != data) ? data : new JSONObject();
        return msg;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
