package tv.belsario.sync.channel.factory;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastChannel;
import tv.belsario.sync.channel.implementations.pubnub.PubNubChannel;

/**
 * Makes the channel a sync channel config names: a Google Cast custom channel for the
 * "googlecast" type, PubNub (the default sync type, "pubnub") for any other.
 */
public class SyncChannelFactory {

    public static BaseChannel create(SyncChannelConfig syncChannelConfig) {
        if (SyncChannelConfigFactory.TYPE_GOOGLECAST.equalsIgnoreCase(syncChannelConfig.getType())) {
            return new GoogleCastChannel(syncChannelConfig.getChannelId());
        }
        return new PubNubChannel(syncChannelConfig);
    }
}
