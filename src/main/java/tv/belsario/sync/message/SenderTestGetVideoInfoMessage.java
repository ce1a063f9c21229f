package tv.belsario.sync.message;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.BelsarioError;

/**
 * "getVideoInfo" message of the sender tester: the receiver asks ("req") for the video with a
 * GUID, the SDK answers ("rsp") with the same fields as a start message, or with an error.
 */
public class SenderTestGetVideoInfoMessage extends StartMessage {

    public BelsarioError error;

    public SenderTestGetVideoInfoMessage() {
        super("getVideoInfo");
    }

    @Override
    public JSONObject toJSON() {
        if (null != error) {
            try {
                put("error", new JSONObject().put("code", error.getError()).put("message", error.getMessage()));
            } catch (JSONException e) {
                // Both values are strings, which JSONObject always takes
            }
        }
        return super.toJSON();
    }
}
