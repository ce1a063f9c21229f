package tv.belsario.sync.message;

/**
 * "seek" message: param is the target position in ms.
 */
public class SeekMessage extends SyncMessage {

    public SeekMessage(long positionMillis) {
        super("seek");
        setParam(String.valueOf(positionMillis));
    }
}
