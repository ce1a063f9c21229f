/*
 * Two steps share the injected cache: start stores each started video's image URL under its guid,
 * and onReceive reads it back to rewrite incoming status messages before passing them down the
 * chain. The rewrite only works for guids that were started through this extension earlier, since
 * nothing else fills the cache here.
 */
package tv.belsario.model.controllers.services.sync.extensions.imageselector;

import androidx.annotation.NonNull;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sdkutils.cache.IGuidImageUrlCache;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

// Caches the imageURL of each started video by its guid and sets the cached imageURL
// on received video status messages with the same guid.
public class SyncVideoImageSelectorExtension extends BaseSyncClientExtension {

    protected final String LOG_TAG = "SyncVideoImageSelectorExtension";

    private IGuidImageUrlCache guidImageUrlCache;

    public SyncVideoImageSelectorExtension(@NonNull BaseSyncClient baseSyncClient, @NonNull IGuidImageUrlCache guidImageUrlCache) {
        super(baseSyncClient);
        this.guidImageUrlCache = guidImageUrlCache;
    }

    @Override
    public void start(VideoInfo videoInfo, long startPosition) {
        // The parent start runs before the null check, so a null video is still forwarded and only
        // the caching is skipped.
        super.start(videoInfo, startPosition);

        if (null == videoInfo) {
            Logger.w(LOG_TAG, "Video info is null at start");
            return;
        }

        Logger.d(LOG_TAG, "Sender onStart Image Url = " + videoInfo.getImageURL() + " Guid = "+ videoInfo.getGUID());
        guidImageUrlCache.put(videoInfo.getGUID(), videoInfo.getImageURL());
    }


    @Override
    public void onReceive(SyncMessage syncMessage) {
        // on receive, replace the url in the sync message with the cached one
        if (syncMessage instanceof VideoStatusMessage) {
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) syncMessage;

            // A null result means no URL is cached for this guid.
            String imageUrl = guidImageUrlCache.get(videoStatusMessage.getGUID());

            Logger.d(LOG_TAG, "onReceive Image Url " + videoStatusMessage.getImageURL() + " for Guid = " + videoStatusMessage.getGUID());

            // On a cache miss the message keeps the image URL it arrived with.
            if (null != imageUrl) {
                Logger.d(LOG_TAG, "Image Url available in cache " + imageUrl + " for Guid = " + videoStatusMessage.getGUID());
                videoStatusMessage.setImageURL(imageUrl);
                syncMessage = videoStatusMessage;
            } else {
                Logger.d(LOG_TAG, "onReceive Image Url not available in cache");
            }
            Logger.d(LOG_TAG, "Image Url used in Player card V3 = " + videoStatusMessage.getImageURL());
        }
        // Every message is forwarded, status or not, and status messages already carry the cached
        // URL when later handlers see them.
        super.onReceive(syncMessage);
    }
}
