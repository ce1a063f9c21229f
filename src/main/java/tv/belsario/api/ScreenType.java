package tv.belsario.api;

/**
 * The kind of TV a video is played on, handed to the host app so that it can pick a stream for
 * it (ISmartPlayAdapter.getStreamingInfoFromVideo). Its name is the device type's config name,
 * e.g. "roku" or "chromecast".
 */
public class ScreenType {

    /**
     * Streaming protocol of a stream; getValue() is what the sync messages carry.
     */
    public enum Protocol {
        ANY("any"),
        HLS("hls"),
        DASH("dash"),
        SMOOTH_STREAMING("smooth_streaming");

        private final String mValue;

        Protocol(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * DRM of a stream; getValue() is what the sync messages carry.
     */
    public enum DRM {
        NONE("none");

        private final String mValue;

        DRM(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    private final String mName;

    public ScreenType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "ScreenType: " + mName;
    }
}
