/*
 * Holds one video's opaque app object, its metadata and its stream info, and fetches each through
 * commands configured with RETRIES and TIMEOUT, storing the results back into this instance.
 * fetchAppVideo must succeed first, because fetchMetadata and fetchStreamInfo pass the stored app
 * object to their commands. fetchVideoInfoForGUID chains the first two and hands back a new
 * VideoInfo. Metadata accessors cope with null metadata by returning defaults or creating an empty
 * one. updateMetaData fills gaps from another instance with the same GUID.
 */
package tv.belsario.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

// VideoInfo class. This maps GUID to metadata and streaminfo.
public class VideoInfo implements Parcelable {

    private static final String LOG_TAG = VideoInfo.class.getSimpleName();

    // For fetching the metadata and streaminfo
    private static final int RETRIES = 3;
    /**
     * RETRIES and TIMEOUT are applied to each of the three fetch commands below.
     */
    private static final long TIMEOUT = 10000;

    /**
     * Opaque object from the app, written by fetchAppVideo and read when fetchMetadata or
     * fetchStreamInfo build their commands, so it must be set before those run.
     */
    private Object appVideoObject;
    private VideoMetadata metadata;
    private VideoStreamInfo streamInfo;

    // Constructors

    public VideoInfo() {
        metadata = new VideoMetadata();
        streamInfo = new VideoStreamInfo();
    }

    public VideoInfo(String guid, String title, String imageUrl, boolean isLive) {
        streamInfo = new VideoStreamInfo();
        metadata = new VideoMetadata();

        metadata.setGUID(guid);
        metadata.setTitle(title);
        metadata.setImageURL(imageUrl);
        setLive(isLive);
    }

    // getters + setters

    public Object getAppVideoObject() {
        return appVideoObject;
    }

    public void setAppVideoObject(Object appVideoObject) {
        this.appVideoObject = appVideoObject;
    }

    public VideoMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(VideoMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Only the stream info accessors are synchronized; fetchStreamInfo's callback writes through
     * setStreamInfo.
     */
    public synchronized VideoStreamInfo getStreamInfo() {
        return streamInfo;
    }

    public synchronized void setStreamInfo(VideoStreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    /**
     * Null metadata yields an empty string here, as in the other getters, while the setters first
     * create an empty VideoMetadata.
     */
    public String getGUID() {
        if (null != metadata) {
            return metadata.getGUID();
        }
        return "";
    }

    public void setGUID(String guid) {
        if (null == metadata) {
            metadata = new VideoMetadata();
        }
        metadata.setGUID(guid);
    }

    public boolean isLive() {
        if (null != metadata) {
            return metadata.isLive();
        }
        return false;
    }

    public void setLive(boolean live) {
        if (null == metadata) {
            metadata = new VideoMetadata();
        }
        metadata.setLive(live);
    }

    public String getTitle() {
        if (null != metadata) {
            return metadata.getTitle();
        }
        return "";
    }

    public String getSubTitle() {
        if (null != metadata) {
            return metadata.getSubtitle();
        }
        return "";
    }

    public String getImageURL() {
        if (null != metadata) {
            return metadata.getImageURL();
        }
        return "";
    }

    public void setCuePointsInSeconds(List<Long> cuePoints) {
        if (null == metadata) {
            metadata = new VideoMetadata();
        }
        metadata.setCuePointsInSeconds(cuePoints);
    }

    public void setCuePointsInMilliseconds(List<Long> cuePoints) {
        if (null == metadata) {
            metadata = new VideoMetadata();
        }
        metadata.setCuePointsInMilliseconds(cuePoints);
    }

    public JSONArray getCuePointsJSONArray() {
        if (null != metadata) {
            return metadata.getCuePointsJSONArray();
        }
        return new JSONArray();
    }

    /**
     * Fetches App Video + Metadata for given video GUID.
     * Returns a VideoInfo object containing both.
     *
     * @param guid GUID for the video to fetch
     * @param callback Callback called with the resulting VideoInfo
     */
    public void fetchVideoInfoForGUID(String guid, final ICommandCallback<VideoInfo> callback) {
        // The app video is stored on this instance, and fetchMetadata then reads it back, so the
        // two fetches must stay in this order. The caller receives a fresh VideoInfo whose stream
        // info is an empty default, while this instance also keeps the fetched app object and
        // metadata.
        fetchAppVideo(guid, new ICommandCallback<Object>() {
            @Override
            public void onSuccess(final Object appVideoObject) {
                // Runs only after the app video succeeded, and uses the object stored by
                // fetchAppVideo rather than this callback's argument.
                fetchMetadata(new ICommandCallback<VideoMetadata>() {
                    @Override
                    public void onSuccess(VideoMetadata videoMetadata) {
                        final VideoInfo videoInfo = new VideoInfo();
                        videoInfo.setAppVideoObject(appVideoObject);
                        videoInfo.setMetadata(videoMetadata);
                        callback.onSuccess(videoInfo);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed video fetch ends the chain, and metadata is never requested.
                callback.onFailure(error);
            }
        });

    }

    /**
     * Fetch app video by guid
     * @param guid GUID to fetch video for
     * @param callback App video callback
     */
    public void fetchAppVideo(String guid, final ICommandCallback<Object> callback) {
        Logger.d(LOG_TAG, "Fetching AppVideo for GUID=" + guid);
        Command<Object> cmd = new FetchAppVideoCommand(guid).setRetries(RETRIES).setTimeout(TIMEOUT);
        cmd.execute(new ICommandCallback<Object>() {

            @Override
            public void onSuccess(Object obj) {
                Logger.d(LOG_TAG, "Fetched AppVideo!");
                // Stored before the callback runs, so a callback that calls fetchMetadata on this
                // instance already sees the new object.
                appVideoObject = obj;
                callback.onSuccess(obj);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Failed to fetch AppVideo: " + error.getMessage());
                callback.onFailure(error);
            }
        });
    }

    /**
     * Fetches metadata for the current app video object.
     *
     * @param callback metadata callback
     */
    public void fetchMetadata(final ICommandCallback<VideoMetadata> callback) {
        Logger.d(LOG_TAG, "Fetching Metadata");
        // The current appVideoObject is handed to the command here, so a later change does not
        // affect this request.
        Command<VideoMetadata> cmd = new FetchAppMetadataCommand(appVideoObject).setRetries(RETRIES).setTimeout(TIMEOUT);
        cmd.execute(new ICommandCallback<VideoMetadata>() {

            @Override
            public void onSuccess(VideoMetadata info) {
                Logger.d(LOG_TAG, "Fetched Metadata!");
                metadata = info;
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Failed to fetch metadata: " + error.getMessage());
                callback.onFailure(error);
            }
        });
    }

    /**
     * Fetch stream info for current VideoInfo
     *
     * @param screenType screen type for which to get the stream info
     * @param callback   stream info callback
     */
    public void fetchStreamInfo(ScreenType screenType, final ICommandCallback<VideoStreamInfo> callback) {
        Logger.d(LOG_TAG, "Fetching StreamInfo");
        // A different screen type needs another call, and its result replaces the stored stream
        // info.
        Command<VideoStreamInfo> cmd = new FetchStreamingInfoCommand(appVideoObject, screenType).setRetries(RETRIES).setTimeout(TIMEOUT);
        cmd.execute(new ICommandCallback<VideoStreamInfo>() {
            @Override
            public void onSuccess(VideoStreamInfo obj) {
                Logger.d(LOG_TAG, "Fetched stream info!");
                // Stored through the synchronized setter before the caller is notified.
                setStreamInfo(obj);
                callback.onSuccess(obj);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Failed to fetch stream info: " + error.getMessage());
                callback.onFailure(error);
            }
        });
    }

    /**
     * Requires the app object, metadata, a non-empty title and a non-empty image URL; the GUID is
     * not checked. For example, title "Intro" with image URL "" returns false.
     */
    public boolean isComplete() {
        return null != appVideoObject &&
                null != metadata &&
                !getMetadata().getTitle().isEmpty() &&
                !getMetadata().getImageURL().isEmpty();
    }

    // Make a copy of this VideoInfo
    public VideoInfo copy() {
        // The copy shares the app object reference, while metadata and stream info go through
        // their own copy methods, so both must be non-null here.
        VideoInfo vi = new VideoInfo();
        vi.appVideoObject = this.appVideoObject;
        vi.metadata = this.metadata.copy();
        vi.streamInfo = this.streamInfo.copy();
        return vi;
    }

    /**
     * Acts only when the GUIDs match, and fills each empty field from the fallback without
     * overwriting a set one. An own title "" with fallback "News" becomes "News", while an own
     * subtitle "Live" stays. The live flag and cue points are left alone.
     */
    public void updateMetaData(VideoInfo fallbackVideoInfo) {
        if (fallbackVideoInfo == null || !getGUID().equals(fallbackVideoInfo.getGUID())) {
            return;
        }

        VideoMetadata fallbackVideoMetaData = fallbackVideoInfo.getMetadata();
        // Reached only when the fallback's GUID is "" too, since null metadata reports an empty
        // GUID. The fallback's own metadata object is then adopted, not copied, so the checks
        // below compare it with itself.
        if (getMetadata() == null) {
            setMetadata(fallbackVideoMetaData);
        }

        VideoMetadata metadata = getMetadata();

        if (TextUtils.isEmpty(metadata.getGUID()) && !TextUtils.isEmpty(fallbackVideoMetaData.getGUID())) {
            metadata.setGUID(fallbackVideoMetaData.getGUID());
        }

        if (TextUtils.isEmpty(metadata.getTitle()) && !TextUtils.isEmpty(fallbackVideoMetaData.getTitle())) {
            metadata.setTitle(fallbackVideoMetaData.getTitle());
        }

        if (TextUtils.isEmpty(metadata.getSubtitle()) && !TextUtils.isEmpty(fallbackVideoMetaData.getSubtitle())) {
            metadata.setSubtitle(fallbackVideoMetaData.getSubtitle());
        }

        if (TextUtils.isEmpty(metadata.getImageURL()) && !TextUtils.isEmpty(fallbackVideoMetaData.getImageURL())) {
            metadata.setImageURL(fallbackVideoMetaData.getImageURL());
        }

        if (TextUtils.isEmpty(metadata.getDescription()) && !TextUtils.isEmpty(fallbackVideoMetaData.getDescription())) {
            metadata.setDescription(fallbackVideoMetaData.getDescription());
        }

        // Custom metadata counts as empty when its length() is 0.
        if (metadata.getCustomMetadata().length() == 0 && fallbackVideoMetaData.getCustomMetadata().length() > 0) {
            metadata.setCustomMetadata(fallbackVideoMetaData.getCustomMetadata());
        }
    }

    @Override
    public String toString() {
        // Falls back to Object.toString when metadata is null.
        if (null != metadata) {
            return "[GUID: " + metadata.getGUID() + " TITLE: " + metadata.getTitle() + " IMAGE: " + metadata.getImageURL() + " LIVE: " + metadata.isLive() + "]";
        }
        return super.toString();
    }

    // Parcelable Methods.

    private VideoInfo(Parcel p) {
        return;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

}
