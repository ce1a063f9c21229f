package tv.belsario.sync.message;

/**
 * "play" message (see SyncMessage for the wire form).
 */
public class PlayMessage extends SyncMessage {

    public PlayMessage() {
        super("play");
    }
}
