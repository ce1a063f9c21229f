package tv.belsario.sync.message;

/**
 * "stop" message (see SyncMessage for the wire form).
 */
public class StopMessage extends SyncMessage {

    public StopMessage() {
        super("stop");
    }
}
