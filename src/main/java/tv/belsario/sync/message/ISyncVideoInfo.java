package tv.belsario.sync.message;

/**
 * Metadata of the video on the TV.
 */
public interface ISyncVideoInfo {

    boolean isLive();

    String getTitle();

    String getImageURL();

    String getVideoDescription();
}
