package tv.belsario.config.api;

import android.text.TextUtils;

/**
 * Config of a sync channel between the phone and the receiver app on a TV: its type ("pubnub" or
 * "googlecast"), its channel id (or the template of it, e.g. "ext_ip:int_ip") and, for PubNub,
 * the keys and the origin (host[:port]) of the PubNub network.
 */
public class SyncChannelConfig {

    private static final String TYPE_PUBNUB = "pubnub";

    private final String mType;
    private final String mChannelId;
    private final String mPublishKey;
    private final String mSubscribeKey;
    private final String mOrigin;

    public SyncChannelConfig(String type, String channelId, String publishKey, String subscribeKey, String origin) {
        mType = type;
        mChannelId = channelId;
        mPublishKey = publishKey;
        mSubscribeKey = subscribeKey;
        mOrigin = origin;
    }

    public String getType() {
        return mType;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getPublishKey() {
        return mPublishKey;
    }

    public String getSubscribeKey() {
        return mSubscribeKey;
    }

    public String getOrigin() {
        return mOrigin;
    }

    /**
     * A channel needs a type and a channel id; a PubNub channel also its keys.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(mType) || TextUtils.isEmpty(mChannelId)) {
            return false;
        }
        return !TYPE_PUBNUB.equalsIgnoreCase(mType) ||
                (!TextUtils.isEmpty(mPublishKey) && !TextUtils.isEmpty(mSubscribeKey));
    }

    @Override
    public String toString() {
        return "SyncChannelConfig[type=" + mType + " channelId=" + mChannelId + " origin=" + mOrigin + "]";
    }
}
