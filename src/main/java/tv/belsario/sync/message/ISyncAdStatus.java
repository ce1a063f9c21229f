package tv.belsario.sync.message;

/**
 * The ad playing on the TV, if any.
 */
public interface ISyncAdStatus {

    boolean hasAd();

    String getAdID();

    String getAdStatus();

    long getAdDuration();

    long getAdPosition();

    long getAdQuartile();
}
