package tv.belsario.sync.channel.factory;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.utils.Logger;

/**
 * Builds sync channel configs. A channel id may be a template whose words name values of the
 * device and session ("ext_ip:int_ip", "device_id", "session_id", ...); enriching a config puts
 * the values in, e.g. "ext_ip:int_ip" becomes "203.0.113.7:192.168.1.20".
 */
public class SyncChannelConfigFactory {

    private static final String LOG_TAG = "SyncChannelConfigFactory";

    public static final String TYPE_PUBNUB = "pubnub";
    public static final String TYPE_GOOGLECAST = "googlecast";

    /** The namespace of the Google Cast custom channel. */
    public static final String GOOGLECAST_NAMESPACE = "urn:x-cast:tv.belsario.sync";

    private static final Pattern TEMPLATE_WORD = Pattern.compile("[A-Za-z0-9_]+");

    public interface ChannelConfigDataProvider {
        @NonNull
        HashMap<String, String> getData();
    }

    /**
     * A copy of the config whose channel id has each word that names a data value replaced by
     * the value (null values by ""); other words and separators stay.
     */
    public SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig syncChannelConfig, ChannelConfigDataProvider dataProvider) {
        HashMap<String, String> data = dataProvider.getData();
        Matcher matcher = TEMPLATE_WORD.matcher(syncChannelConfig.getChannelId());
        StringBuffer channelId = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group();
            String value = data.containsKey(word) ? data.get(word) : word;
            matcher.appendReplacement(channelId, Matcher.quoteReplacement(null != value ? value : ""));
        }
        matcher.appendTail(channelId);
        Logger.d(LOG_TAG, String.format("Channel %s enriched to %s", syncChannelConfig.getChannelId(), channelId));
        return new SyncChannelConfig(syncChannelConfig.getType(), channelId.toString(),
                syncChannelConfig.getPublishKey(), syncChannelConfig.getSubscribeKey(), syncChannelConfig.getOrigin());
    }

    /**
     * A PubNub channel with the given channel id template, on the PubNub keys and origin of the
     * app's config.
     */
    public static SyncChannelConfig createPubnubChannelConfig(String channelIdTemplate) {
        SyncChannelConfig pubnub = ConfigManager.getInstance().getSyncChannelConfig();
        return new SyncChannelConfig(TYPE_PUBNUB, channelIdTemplate,
                pubnub.getPublishKey(), pubnub.getSubscribeKey(), pubnub.getOrigin());
    }

    /**
     * The Google Cast custom channel of the receiver session.
     */
    public static SyncChannelConfig createGoogleCastChannelConfig() {
        return new SyncChannelConfig(TYPE_GOOGLECAST, GOOGLECAST_NAMESPACE, null, null, null);
    }
}
