/*
 * Holds one ad's playback state; -1 marks an unknown duration, position or quartile, and toString
 * leaves out the companion click URL.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class AdStatus {

    public String mGUID = "UNKNOWN";
    public PlaybackStatus mPlaybackStatus = PlaybackStatus.UNKNOWN;
    public int mDuration = -1;
    public int mPosition = -1;
    public int mQuartile = -1;

    // Companion Card
    public String mCompanionImageURL = "";
    public String mCompanionClickURL = "";

    @Override
    public String toString() {
        return "[" + "GUID=" + mGUID + " status=" + mPlaybackStatus.toString() + " du=" + mDuration + " po=" + mPosition
                + " qu=" + mQuartile + " companionImageURL = " + mCompanionImageURL + "]";
    }

}
