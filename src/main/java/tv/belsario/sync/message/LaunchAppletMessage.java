package tv.belsario.sync.message;

/**
 * "launchApplet" message: param is the id of the applet the receiver app should open.
 */
public class LaunchAppletMessage extends SyncMessage {

    public LaunchAppletMessage(String appletId) {
        super("launchApplet");
        setParam(appletId);
    }
}
