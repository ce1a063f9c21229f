package tv.belsario.model.controllers.services.sync.extensions;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * 
 * BaseSyncClientExtension is a wrapper around BaseSyncClient implementations so that 
 * we can abstract away full functionality of clients and simplify their implementation.
 * For example: if we want to add reconnect ability for certain types of clients, we can 
 * do that by implementing a reconnection strategy and providing separate class to do that.
 *
 **/

public class BaseSyncClientExtension extends BaseSyncClient {

    /**
     * The wrapped client. It may itself be an extension, so layers form a chain that ends in a
     * client that is not a BaseSyncClientExtension.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public BaseSyncClient mExtendedClient;
    
    public BaseSyncClientExtension(BaseSyncClient client) {
        mExtendedClient = client;

        // Registers this wrapper as a receiver of the wrapped client, so messages the inner client
        // delivers reach this layer's onReceive and its beforeOnReceive hook.
        mExtendedClient.addReceiver(this);
        
        // Runs inside the superclass constructor, before any subclass field initializers or
        // constructor bodies. A value a subclass sets here is overwritten by a field initializer
        // or by a later assignment in its own constructor.
        extend();
    }
    
    public BaseSyncClient getBaseClient() {
        // Recurses through every wrapping layer and returns the innermost, non-extension client.
        if (mExtendedClient instanceof BaseSyncClientExtension) {
            return ((BaseSyncClientExtension)mExtendedClient).getBaseClient();
        } else {
            return mExtendedClient;
        }
    }
    
    /**
     * Logs all the extensions that were added to the client.
     */
    public void logExtensionsStack() {
        // Logs the outermost layer first, then each inner layer, ending with the base client.
        Logger.v("BaseSyncClient", String.format("[Sync Extension] %s", this.getClass().getSimpleName()));
        if (mExtendedClient instanceof BaseSyncClientExtension) {
            ((BaseSyncClientExtension)mExtendedClient).logExtensionsStack();
        } else {
            Logger.v("BaseSyncClient", String.format("[Sync Base] %s", mExtendedClient.getClass().getSimpleName()));
        }
    }
    
    /*=======================
     * Hooks for implementors
     *=======================*/
    
    /**
     * Override to add extension functionality. 
     * Be sure to use protected field {@link #mExtendedClient} to wrap methods back around to the original implementation.
     */
    protected void extend() {}

    /*=========================
     * Implementation overrides
     *=========================*/
    
    @Override
    public void connect(SyncChannelConfig channel, String channelAlias, boolean reconnect, final IChannelProvider.IChannelStatusCallback callback) {
        // Connection calls are passed straight through. Only start, play, pause, seek, stop and
        // onReceive offer a hook that can block the call.
        mExtendedClient.connect(channel, channelAlias, reconnect, callback);
    }

    @Override
    public void disconnect() {
        mExtendedClient.disconnect();
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mExtendedClient.getConnectionStatus();
    }

    @Override
    public void send(SyncMessage msg, ICommandCallback<Boolean> callback) {
        mExtendedClient.send(msg, callback);
    }

    @Override
    public void launchApplet(String appletId) {
        mExtendedClient.launchApplet(appletId);
    }
    
    @Override
    public void start(VideoInfo videoInfo, long milliseconds) {
        // When beforeStart returns false the call is dropped silently. The wrapped client never
        // sees it and the caller gets no signal.
        if (beforeStart(videoInfo, milliseconds)) {
            mExtendedClient.start(videoInfo, milliseconds);
        }
    }
    
    /**
     * Override to add functionality before the action method is called to start the video
     * 
     * @param videoInfo
     * @param milliseconds
     * @return false if the parent method should be prevented from running
     */
    protected boolean beforeStart(VideoInfo videoInfo, long milliseconds) {
        return true;
    }
    
    @Override
    public void play(VideoInfo videoInfo) {
        if (beforePlay(videoInfo)) {
            mExtendedClient.play(videoInfo);            
        }
    }
    
    /**
     * Override to add functionality before the action method is called to play the video
     * 
     * @param videoInfo
     * @return false if the parent method should be prevented from running
     */
    protected boolean beforePlay(VideoInfo videoInfo) {
        return true;
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        if (beforePause(videoInfo)) {
            mExtendedClient.pause(videoInfo);
        }
    }
    
    /**
     * Override to add functionality before the action method is called to pause the video
     * 
     * @param videoInfo
     * @return false if the parent method should be prevented from running
     */
    protected boolean beforePause(VideoInfo videoInfo) {
        return true;
    }

    @Override
    public void seek(VideoInfo videoInfo, long milliseconds) {
        if (beforeSeek(videoInfo, milliseconds)) {
            mExtendedClient.seek(videoInfo, milliseconds);
        }
    }

    /**
     * Override to add functionality before the action method is called to seek the video
     * 
     * @param videoInfo
     * @param milliseconds
     * @return false if the parent method should be prevented from running
     */
    protected boolean beforeSeek(VideoInfo videoInfo, long milliseconds) {
        return true;
    }

    @Override
    public void stop(VideoInfo videoInfo, String context) {
        if (beforeStop(videoInfo, context)) {
            mExtendedClient.stop(videoInfo, context);
        }
    }

    /**
     * Override to add functionality before the action method is called to stop the video
     * 
     * @param videoInfo
     * @param context
     * @return false if the parent method should be prevented from running
     */
    protected boolean beforeStop(VideoInfo videoInfo, String context) {
        return true;
    }

    @Override
    public boolean isVideoPlaying() {
        return mExtendedClient.isVideoPlaying();
    }    

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {
        mExtendedClient.setActiveTracks(videoInfo, activeTracks);
    }

    @Override
    public VideoTrackStatus getTrackStatus() {
        return mExtendedClient.getTrackStatus();
    }

    @Override
    public void exit(String context) {
        mExtendedClient.exit(context);
    }

    @Override
    public void hello(String contentType) {
        mExtendedClient.hello(contentType);
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject sessionData) {
        mExtendedClient.sendEventWithName(eventName, sessionData);
    }

    @Override
    public long getTimeSinceLastMessage() {
        return mExtendedClient.getTimeSinceLastMessage();
    }

    @Override
    public void setTimeSinceLastMessage(Date date) {
        mExtendedClient.setTimeSinceLastMessage(date);
    }

    @Override
    public void onReceive(SyncMessage message) {
        if (beforeOnReceive(message)) {
            // Uses this layer's inherited BaseSyncClient handling rather than calling
            // mExtendedClient, which already received the message before passing it up here.
            super.onReceive(message);
        }
    }

    /**
     * Override to perform actions before and prevent calls to onReceive when the sync
     * channel receives a message.
     *
     * @param message
     * @return false if the parent method should be prevented from running
     */
    protected boolean beforeOnReceive(SyncMessage message) {
        return true;
    }

    @Override
    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return mExtendedClient.getConnectionCallback();
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        return mExtendedClient.getSyncChannelConfig();
    }

    /**
     * @return Returns the used channel that was created when the channel was connected
     */
    @Override
    public BaseChannel getSyncChannel() {
        return mExtendedClient.getSyncChannel();
    }

    @Override
    public String getSyncChannelId() {
        return mExtendedClient.getSyncChannelId();
    }

    @Override
    public String getSyncChannelAlias() {
        return mExtendedClient.getSyncChannelAlias();
    }
    
}
