package tv.belsario.sync.message;

/**
 * "exit" message (see SyncMessage for the wire form).
 */
public class ExitMessage extends SyncMessage {

    public ExitMessage() {
        super("exit");
    }
}
