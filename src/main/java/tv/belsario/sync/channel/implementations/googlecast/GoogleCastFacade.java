package tv.belsario.sync.channel.implementations.googlecast;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The one connection to a Google Cast device: the GoogleApiClient of the Cast API, the Cast
 * listeners registered on it, and the RemoteMediaPlayer of the receiver session (media commands,
 * media status, volume).
 */
public class GoogleCastFacade {

    private static final String LOG_TAG = "GoogleCastFacade";

    private static GoogleCastFacade sInstance;

    private GoogleApiClient mGoogleApiClient;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private String mSessionID;

    private final CopyOnWriteArrayList<Cast.Listener> mCastListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RemoteMediaPlayer.OnStatusUpdatedListener> mStatusListeners = new CopyOnWriteArrayList<>();

    public static synchronized GoogleCastFacade getInstance() {
        if (null == sInstance) {
            sInstance = new GoogleCastFacade();
        }
        return sInstance;
    }

    // ---------------------------------------------------------------------------------------------
    // Google Play services connection
    // ---------------------------------------------------------------------------------------------

    /**
     * Connects a new GoogleApiClient to the Cast device; the callback hears once whether it
     * connected.
     */
    public void connect(CastDevice castDevice, Context context, final ICommandCallback<Boolean> callback) {
        Logger.d(LOG_TAG, "Connecting to " + castDevice);
        final boolean[] reported = {false};
        Cast.CastOptions castOptions = Cast.CastOptions.builder(castDevice, mCastListener).build();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, castOptions)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Logger.d(LOG_TAG, "Google API client connected");
                        if (!reported[0]) {
                            reported[0] = true;
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Logger.w(LOG_TAG, "Google API client connection suspended, cause = " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult result) {
                        Logger.w(LOG_TAG, "Google API client connection failed: " + result);
                        if (!reported[0]) {
                            reported[0] = true;
                            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Google Play services connection failed: " + result.getErrorCode()));
                        }
                    }
                })
                .build();
        mGoogleApiClient.connect();
    }

    public void disconnect() {
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Forgets the client and the session's media player.
     */
    public void clearGoogleAPIClient() {
        mGoogleApiClient = null;
        mRemoteMediaPlayer = null;
        mSessionID = null;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isConnected() {
        return null != mGoogleApiClient && mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return null != mGoogleApiClient && mGoogleApiClient.isConnecting();
    }

    public void registerCastListener(Cast.Listener listener) {
        mCastListeners.addIfAbsent(listener);
    }

    public void unregisterCastListener(Cast.Listener listener) {
        mCastListeners.remove(listener);
    }

    /**
     * The Cast listener given to the client; it passes each event on to the registered ones.
     */
    private final Cast.Listener mCastListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            for (Cast.Listener listener : mCastListeners) {
                listener.onApplicationDisconnected(statusCode);
            }
        }

        @Override
        public void onApplicationStatusChanged() {
            for (Cast.Listener listener : mCastListeners) {
                listener.onApplicationStatusChanged();
            }
        }

        @Override
        public void onVolumeChanged() {
            for (Cast.Listener listener : mCastListeners) {
                listener.onVolumeChanged();
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Receiver application
    // ---------------------------------------------------------------------------------------------

    /**
     * The id of the app running on the Cast device, or null when none is known.
     */
    public String getRunningApplicationId() {
        if (!isConnected()) {
            return null;
        }
        try {
            ApplicationMetadata metadata = Cast.CastApi.getApplicationMetadata(mGoogleApiClient);
            return (null != metadata) ? metadata.getApplicationId() : null;
        } catch (IllegalStateException e) {
            Logger.w(LOG_TAG, "Can't read the running application: " + e.getMessage());
            return null;
        }
    }

    public void setSessionID(String sessionID) {
        mSessionID = sessionID;
    }

    /**
     * Opens the media channel of the session that was launched or joined.
     */
    public void registerRemoteMediaPlayer() {
        Logger.d(LOG_TAG, "Registering the remote media player for session " + mSessionID);
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (RemoteMediaPlayer.OnStatusUpdatedListener listener : mStatusListeners) {
                    listener.onStatusUpdated();
                }
            }
        });
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Can't open the media channel: " + e.getMessage());
        }
        requestStatus();
    }

    public void registerRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mStatusListeners.addIfAbsent(listener);
    }

    public void unRegisterRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mStatusListeners.remove(listener);
    }

    // ---------------------------------------------------------------------------------------------
    // Media
    // ---------------------------------------------------------------------------------------------

    /**
     * Whether a session's media player is there to take a command.
     */
    private boolean hasMediaPlayer() {
        if (null == mRemoteMediaPlayer || !isConnected()) {
            Logger.w(LOG_TAG, "No connected remote media player");
            return false;
        }
        return true;
    }

    public MediaStatus getMediaStatus() {
        return (null != mRemoteMediaPlayer) ? mRemoteMediaPlayer.getMediaStatus() : null;
    }

    public boolean isVideoPlaying() {
        MediaStatus mediaStatus = getMediaStatus();
        if (null == mediaStatus) {
            return false;
        }
        int playerState = mediaStatus.getPlayerState();
        return MediaStatus.PLAYER_STATE_PLAYING == playerState
                || MediaStatus.PLAYER_STATE_PAUSED == playerState
                || MediaStatus.PLAYER_STATE_BUFFERING == playerState;
    }

    public void requestStatus() {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.requestStatus(mGoogleApiClient);
        }
    }

    public void load(MediaInfo mediaInfo, long positionMillis) {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.load(mGoogleApiClient, mediaInfo, true, positionMillis);
        }
    }

    public void play() {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.play(mGoogleApiClient);
        }
    }

    public void pause() {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.pause(mGoogleApiClient);
        }
    }

    public void stop() {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.stop(mGoogleApiClient);
        }
    }

    public void seek(long positionMillis) {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.seek(mGoogleApiClient, positionMillis);
        }
    }

    public void setActiveTracks(long[] trackIds) {
        if (hasMediaPlayer()) {
            mRemoteMediaPlayer.setActiveMediaTracks(mGoogleApiClient, trackIds);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Volume of the Cast device (0.0 - 1.0); Cast.Listener.onVolumeChanged tells of changes
    // ---------------------------------------------------------------------------------------------

    public float getStreamVolume() {
        try {
            return isConnected() ? (float) Cast.CastApi.getVolume(mGoogleApiClient) : 0.0f;
        } catch (IllegalStateException e) {
            Logger.w(LOG_TAG, "Can't read the volume: " + e.getMessage());
            return 0.0f;
        }
    }

    public boolean isStreamMute() {
        try {
            return isConnected() && Cast.CastApi.isMute(mGoogleApiClient);
        } catch (IllegalStateException e) {
            Logger.w(LOG_TAG, "Can't read the mute state: " + e.getMessage());
            return false;
        }
    }

    public void setStreamVolume(float volume) {
        try {
            Cast.CastApi.setVolume(mGoogleApiClient, volume);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Can't set the volume: " + e.getMessage());
        }
    }

    public void muteStreamVolume(boolean mute) {
        try {
            Cast.CastApi.setMute(mGoogleApiClient, mute);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Can't set mute: " + e.getMessage());
        }
    }
}
