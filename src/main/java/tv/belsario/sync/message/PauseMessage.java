package tv.belsario.sync.message;

/**
 * "pause" message (see SyncMessage for the wire form).
 */
public class PauseMessage extends SyncMessage {

    public PauseMessage() {
        super("pause");
    }
}
