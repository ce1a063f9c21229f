/*
 * Pairs an image URL with the epoch-millisecond time it was cached; there are no setters, so both
 * values stay as constructed.
 */
package tv.belsario.sdkutils.cache;

import androidx.annotation.NonNull;

public class GuidUrlModel {
    private String url;
    private Long timeStamp;

    public GuidUrlModel(@NonNull String url, @NonNull Long timeStamp) {
        this.url = url;
        this.timeStamp = timeStamp;
    }

    public String getUrl() {
        return url;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }
}
