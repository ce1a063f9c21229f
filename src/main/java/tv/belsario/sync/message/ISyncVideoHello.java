package tv.belsario.sync.message;

/**
 * Who sent a hello, and whether a video is in progress on the TV.
 */
public interface ISyncVideoHello {

    String getSenderType();

    String getSenderID();

    boolean isVideoInProgress();
}
