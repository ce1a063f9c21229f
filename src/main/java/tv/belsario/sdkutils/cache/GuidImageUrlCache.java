/*
 * Keeps a persisted map from video guid to image URL, where each entry is stamped when it is
 * inserted and is treated as stale once it is older than two days. Every call reads the whole map
 * from BelsarioStorage. When a call changes the map, it writes the whole map back under
 * GUID_IMAGE_URL_CACHE. put prunes every stale entry before inserting, while get drops only the
 * one stale entry it was asked for, so other stale entries stay until the next put.
 */
package tv.belsario.sdkutils.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.Logger;

/**
 * {@link GuidImageUrlCache} is an app side cache for guid to image urls of videos.
 */
public class GuidImageUrlCache implements IGuidImageUrlCache {
    protected final String LOG_TAG = "GuidImageUrlCache";

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile GuidImageUrlCache sInstance;
    public static final String GUID_IMAGE_URL_CACHE = "guidImageUrlCache";

    //Expire in 2 days
    private static final long DEFAULT_EXPIRATION_TIME = TimeUnit.DAYS.toMillis(2);

    public static GuidImageUrlCache getInstance() {
        if (null == sInstance) {
            synchronized (GuidImageUrlCache.class) {
                if (null == sInstance) {
                    sInstance = new GuidImageUrlCache();
                }
            }
        }
        return sInstance;
    }

    @Override
    public synchronized void put(@NonNull String guid, @NonNull String url) {
        if (null == guid || null == url) {
            return;
        }
        HashMap<String, GuidUrlModel> guidImageUrlMap = BelsarioStorage.getGuidUrlMap(GUID_IMAGE_URL_CACHE);
        //iterate and remove the expired from guidImageUrlMap
        guidImageUrlMap = iterateCacheToRemoveExpired(guidImageUrlMap);
        GuidUrlModel guidUrlModel = new GuidUrlModel(url, System.currentTimeMillis());
        guidImageUrlMap.put(guid, guidUrlModel);
        BelsarioStorage.putGuidUrlMap(GUID_IMAGE_URL_CACHE, guidImageUrlMap);
    }

    /**
     * If Guid is present in guid to image url map and is not expired, returns the url, otherwise returns null
     * @param guid
     * @return
     */
    @Override
    @Nullable
    public String get(@NonNull String guid) {
        if (null == guid) {
            return null;
        }
        HashMap<String, GuidUrlModel> guidImageUrlMap = BelsarioStorage.getGuidUrlMap(GUID_IMAGE_URL_CACHE);
        String url = null;

        GuidUrlModel guidUrlModel = guidImageUrlMap.get(guid);

        if (null != guidUrlModel) {
            // An entry expires only when its age is strictly greater than 172,800,000 ms: an entry
            // stored at time T is still returned at T+172,800,000 and is dropped one millisecond
            // later.
            boolean isExpired = (System.currentTimeMillis() - guidUrlModel.getTimeStamp()) > DEFAULT_EXPIRATION_TIME;
            if (!isExpired) {
                url = guidUrlModel.getUrl();
            } else {
                //remove the entry
                guidImageUrlMap.remove(guid);
                //update storage
                BelsarioStorage.putGuidUrlMap(GUID_IMAGE_URL_CACHE, guidImageUrlMap);
            }
        }

        return url;
    }

    /**
     * Iterate over the guidUrlMap and remove expired entries
     * @param guidImageUrlMap
     * @return
     */
    public HashMap<String, GuidUrlModel> iterateCacheToRemoveExpired(HashMap<String, GuidUrlModel> guidImageUrlMap) {
        // Removing through the iterator rather than through the map avoids
        // ConcurrentModificationException, and the same map is mutated in place and returned.
        Iterator<Map.Entry<String, GuidUrlModel>> iterator = guidImageUrlMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, GuidUrlModel> entry = iterator.next();
            GuidUrlModel guidUrlModel = entry.getValue();
            boolean isExpired = (System.currentTimeMillis() - guidUrlModel.getTimeStamp()) > DEFAULT_EXPIRATION_TIME;
            if (isExpired) {
                Logger.d(LOG_TAG, "Guid Image Url Expired, removed from the list");
                iterator.remove();
            }
        }
        return guidImageUrlMap;
    }
}
