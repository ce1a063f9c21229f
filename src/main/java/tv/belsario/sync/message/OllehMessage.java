package tv.belsario.sync.message;

/**
 * "olleh" message (see SyncMessage for the wire form).
 */
public class OllehMessage extends SyncMessage {

    public OllehMessage() {
        super("olleh");
    }
}
