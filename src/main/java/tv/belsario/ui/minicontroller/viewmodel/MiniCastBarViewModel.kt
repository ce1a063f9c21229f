/*
 * Drives the mini cast bar's state from session events and, once a session is connected, from the
 * video player's status. onStart subscribes to session changes and replays the current state. A
 * connected session sets no state itself; it subscribes to the session's video client, whose
 * player status then chooses PLAYING, CONNECTED or NOT_CONNECTED. lastMiniCastBarState remembers
 * the last state pushed, so each branch emits only on a real change. onStop drops both the session
 * and the video subscriptions.
 */
package tv.belsario.ui.minicontroller.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionState
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.utils.Logger

class MiniCastBarViewModel : ViewModel(), SessionStateListener,
    VideoClient.VideoStatusListener {

    private val LOG_TAG = "VZBSDK_MiniCastBarViewModel"

    var sessionManager: BelsarioSessionManager? = null

    private val _stateLiveData = MutableLiveData<MiniCastBarState>()
    val stateLiveData: LiveData<MiniCastBarState> = _stateLiveData

    var isMiniCastBarVisible: Boolean = false

    /**
     * Starts at NO_DEVICE_AVAILABLE, so a first report of no devices emits nothing and
     * stateLiveData holds no value until some other state arrives.
     */
    var lastMiniCastBarState: MiniCastBarState = MiniCastBarState.NO_DEVICE_AVAILABLE

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")

        sessionManager = BelsarioContext.getInstance().sessionManager
        sessionManager?.addSessionStateListener(this)
        onSessionStateChanged(sessionManager?.sessionState ?: SessionState.NO_DEVICES_AVAILABLE)
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")

        sessionManager?.removeSessionStateListener(this)
        removeVideoStatusListener()
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")

        // Uses the video client of whichever session is current at call time. With no manager,
        // session or client, nothing is registered.
        val videoClient = sessionManager?.currentSession?.videoClient
        videoClient?.addVideoStatusListener(this)
    }

    private fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")

        val videoClient = sessionManager?.currentSession?.videoClient
        videoClient?.removeVideoStatusListener(this)
    }

    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged newState = $newState")
        // Session states: 1 no device available, 2 not connected, 3 connecting, 4 connected
        when (newState) {
            SessionState.NO_DEVICES_AVAILABLE -> {
                // Leaving a connected session detaches from the video client, so player updates
                // stop driving the bar.
                if (lastMiniCastBarState !== MiniCastBarState.NO_DEVICE_AVAILABLE) {
                    removeVideoStatusListener()
                    _stateLiveData.value = MiniCastBarState.NO_DEVICE_AVAILABLE
                    lastMiniCastBarState = MiniCastBarState.NO_DEVICE_AVAILABLE
                }
            }
            SessionState.NOT_CONNECTED -> {
                if (lastMiniCastBarState !== MiniCastBarState.NOT_CONNECTED) {
                    removeVideoStatusListener()
                    _stateLiveData.value = MiniCastBarState.NOT_CONNECTED
                    lastMiniCastBarState = MiniCastBarState.NOT_CONNECTED
                }
            }
            // Connecting keeps any existing video subscription and only changes the displayed
            // state.
            SessionState.CONNECTING -> {
                if (lastMiniCastBarState !== MiniCastBarState.CONNECTING) {
                    _stateLiveData.value = MiniCastBarState.CONNECTING
                    lastMiniCastBarState = MiniCastBarState.CONNECTING
                }
            }
            SessionState.CONNECTED -> {
                // Removing before adding means repeated CONNECTED reports re-register rather than
                // add again. The displayed state is left for onVideoStatusUpdated to set.
                removeVideoStatusListener()
                addVideoStatusListener()
            }
        }
    }

    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated playerState = ${videoStatus?.playerState}")
        // Player states 1-5 count as playing, 0 and 6-8 as connected, 9 as not connected
        when (videoStatus?.playerState) {
            VideoStatus.PLAYER_STATE_PLAYING, VideoStatus.PLAYER_STATE_PAUSED, VideoStatus.PLAYER_STATE_BUFFERING, VideoStatus.PLAYER_STATE_LOADING, VideoStatus.PLAYER_STATE_STARTED -> {
                if (lastMiniCastBarState !== MiniCastBarState.PLAYING) {
                    lastMiniCastBarState = MiniCastBarState.PLAYING
                    _stateLiveData.value = MiniCastBarState.PLAYING
                }
            }
            // This is the only path that sets CONNECTED, since the session's CONNECTED state only
            // subscribes to video status.
            VideoStatus.PLAYER_STATE_IDLE, VideoStatus.PLAYER_STATE_ENDED, VideoStatus.PLAYER_STATE_STOPPED, VideoStatus.PLAYER_STATE_ERROR -> {
                if (lastMiniCastBarState !== MiniCastBarState.CONNECTED) {
                    _stateLiveData.value = MiniCastBarState.CONNECTED
                    lastMiniCastBarState = MiniCastBarState.CONNECTED
                }
            }
            // A stop caused by a disconnect shows NOT_CONNECTED without waiting for the session
            // callback. That callback then finds the state already set and emits no second update.
            VideoStatus.PLAYER_STATE_STOPPED_ON_DISCONNECT -> {
                if (lastMiniCastBarState !== MiniCastBarState.NOT_CONNECTED) {
                    _stateLiveData.value = MiniCastBarState.NOT_CONNECTED
                    lastMiniCastBarState = MiniCastBarState.NOT_CONNECTED
                }
            }
            else -> {}
        }
    }
}
