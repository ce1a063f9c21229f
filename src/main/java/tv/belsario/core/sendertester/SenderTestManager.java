package tv.belsario.core.sendertester;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.api.VideoStreamInfo;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.sendertester.SenderTestSyncClient;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Sender test mode (config test mode): listens on the PubNub channel named by this phone's
 * device ID and answers a test receiver's "getVideoInfo" requests with the host app's video
 * info (metadata and the stream info for a test device) for the requested GUID.
 */
public class SenderTestManager implements SyncMessageEmitter.SyncMessageReceiver {

    private static final String LOG_TAG = SenderTestManager.class.getSimpleName();

    private SenderTestSyncClient mSyncClient;

    public void start() {
        final HashMap<String, String> data = new HashMap<>();
        data.put("device_id", ConfigManager.getInstance().getDeviceID());
        SyncChannelConfig syncChannelConfig = new SyncChannelConfigFactory().getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createPubnubChannelConfig("device_id"),
                new SyncChannelConfigFactory.ChannelConfigDataProvider() {
                    @NonNull
                    @Override
                    public HashMap<String, String> getData() {
                        return data;
                    }
                });
        Logger.i(LOG_TAG, "Starting sender test on channel " + syncChannelConfig);

        mSyncClient = new SenderTestSyncClient();
        mSyncClient.addReceiver(this);
        mSyncClient.connect(syncChannelConfig, "sender_tester", false, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.i(LOG_TAG, "Sender test channel connected");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Sender test channel failed to connect " + error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "Sender test channel disconnected " + error);
            }
        });
    }

    public void stop() {
        if (null != mSyncClient) {
            mSyncClient.removeReceiver(this);
            mSyncClient.disconnect();
            mSyncClient = null;
        }
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        if (!(syncMessage instanceof SenderTestGetVideoInfoMessage) || !"req".equals(syncMessage.getType())) {
            return;
        }
        final SenderTestSyncClient syncClient = mSyncClient;
        final String requestID = ((SenderTestGetVideoInfoMessage) syncMessage).getGUID();
        Logger.d(LOG_TAG, "GetVideoInfo requested for GUID " + requestID);

        new VideoInfo().fetchVideoInfoForGUID(requestID, new ICommandCallback<VideoInfo>() {
            @Override
            public void onSuccess(final VideoInfo videoInfo) {
                videoInfo.fetchStreamInfo(DeviceType.TEST_DEVICE.getScreenType(), new ICommandCallback<VideoStreamInfo>() {
                    @Override
                    public void onSuccess(VideoStreamInfo videoStreamInfo) {
                        syncClient.sendGetVideoInfo(requestID, videoInfo, null);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        syncClient.sendGetVideoInfo(requestID, null, error);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                syncClient.sendGetVideoInfo(requestID, null, error);
            }
        });
    }
}
