package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * "event" message: a named custom event with its data, from the host app to the receiver app.
 */
public class SyncMessageEvent extends SyncMessage {

    public SyncMessageEvent() {
        super("event");
    }

    public void setEventName(String eventName) {
        put("eventName", eventName);
    }

    public void setEventData(JSONObject eventData) {
        put("eventData", eventData);
    }
}
