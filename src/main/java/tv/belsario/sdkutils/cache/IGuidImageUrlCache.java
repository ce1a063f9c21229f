package tv.belsario.sdkutils.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@link IGuidImageUrlCache} is an app side cache for guid to image urls of videos.
 */
public interface IGuidImageUrlCache {

    /**
     * Add a pair of Guid to Image Url in the map
     * @param guid
     * @param url
     */
    void put(@NonNull String guid, @NonNull String url);


    /**
     * If Guid is present in guid to image url map, returns the url, otherwise returns null
     * @param guid
     * @return
     */
    @Nullable
    String get(@NonNull String guid);
}
