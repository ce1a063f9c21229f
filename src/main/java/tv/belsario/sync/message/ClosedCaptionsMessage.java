package tv.belsario.sync.message;

/**
 * "closedCaptions" message: param is the id of the text track to show, "" to turn captions off.
 */
public class ClosedCaptionsMessage extends SyncMessage {

    public ClosedCaptionsMessage(String trackIds) {
        super("closedCaptions");
        setParam(trackIds);
    }
}
