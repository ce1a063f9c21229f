/*
 * Connects the current video session to a mini-player view and exposes its state through LiveData.
 * Calling init() looks up the session manager, takes the video client from whichever session is
 * current, and registers this object as its status listener, so every non-null status update
 * reaches videoStatusLiveData. applyAttributeSet() reads styling once into LiveData and private
 * flags. Those flags and the tint are then used by updateButtonState(), which sets the playback
 * button's icon and enabled state and gives it a click listener that calls stop, pause or play on
 * the same video client.
 */
package tv.belsario.ui.minicontroller.viewmodel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.sdkutils.UiUtils
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class MiniPlayerViewModel : ViewModel(), VideoClient.VideoStatusListener {

    private val LOG_TAG = "MiniPlayerViewModel"

    /**
     * Both stay null until init() runs, and videoClient also stays null when there is no current
     * session, in which case listener registration and button clicks do nothing.
     */
    var sessionManager: BelsarioSessionManager? = null
    var videoClient: VideoClient? = null
    private var disablePlayPauseButtonForLive: Boolean = false
    private var disableStopButton: Boolean = false
    /**
     * Null until applyAttributeSet() runs; while it is null, setPlaybackButtonState() passes a
     * null tint list, which clears any tint on the button drawable.
     */
    private var playbackButtonTint: Int? = null

    private val _videoStatusLiveData = MutableLiveData<VideoStatus>()
    val videoStatusLiveData : LiveData<VideoStatus> get() { return _videoStatusLiveData }

    private val _miniPlayerThumbnailFallbackLiveData  = MutableLiveData<Drawable>()
    val miniPlayerThumbnailFallbackLiveData : LiveData<Drawable> get() { return _miniPlayerThumbnailFallbackLiveData }

    private val _progressDrawableLiveData = MutableLiveData<Drawable>()
    val progressDrawableLiveData : LiveData<Drawable> get() { return _progressDrawableLiveData }

    private val _miniPlayerBackgroundColorLiveData = MutableLiveData<Int>()
    val miniPlayerBackgroundColorLiveData : LiveData<Int> get() { return _miniPlayerBackgroundColorLiveData }

    private val _titleStyleLiveData = MutableLiveData<Int>()
    val titleStyleLiveData : LiveData<Int> get() { return _titleStyleLiveData }

    private val _subtitleStyleLiveData = MutableLiveData<Int>()
    val subtitleStyleLiveData : LiveData<Int> get() { return _subtitleStyleLiveData }

    fun init() {
        Logger.d(LOG_TAG,"init")
        sessionManager = BelsarioContext.getInstance().getSessionManager()
        Logger.d(LOG_TAG,"sessionManager = ${sessionManager}")
        // The client is taken from the session that is current at this moment;
        // removeVideoStatusListener() unregisters from this same stored reference.
        videoClient = sessionManager?.currentSession?.getVideoClient()
        Logger.d(LOG_TAG,"currentSession = ${sessionManager?.currentSession}")
        Logger.d(LOG_TAG,"videoClient = ${sessionManager?.currentSession?.getVideoClient()}")
        addVideoStatusListener()
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG,"VideoStatusListener Added")
        videoClient?.addVideoStatusListener(this)
    }

    fun removeVideoStatusListener() {
        Logger.d(LOG_TAG,"VideoStatusListener Removed")
        videoClient?.removeVideoStatusListener(this)
    }

    /**
     * Null statuses are dropped. setValue must run on the main thread, so this relies on the
     * client calling back on that thread.
     */
    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG,"onVideoStatusUpdated")
        videoStatus?.let { _videoStatusLiveData.setValue(videoStatus) }
    }

    /**
     * No AttributeSet is passed, so every value comes from the theme and the default style
     * resource. Unset colours fall back to black for the button tint and white for the background,
     * and unset label styles fall back to 0.
     */
    fun applyAttributeSet(context: Context) {
        val attributes = context.obtainStyledAttributes(null,
            R.styleable.VZBMiniPlayer, 0,
            R.style.Widget_Belsario_Futura_BelsarioMiniPlayer)
        disablePlayPauseButtonForLive = attributes.getBoolean(R.styleable.VZBMiniPlayer_vzb_miniPlayerDisablePlayPauseButtonForLive, false)
        disableStopButton = attributes.getBoolean(R.styleable.VZBMiniPlayer_vzb_miniPlayerDisableStopButton, false)
        playbackButtonTint = attributes.getColor(R.styleable.VZBMiniPlayer_vzb_miniPlayerPlaybackButtonTint,
            ContextCompat.getColor(context, android.R.color.black))
        _miniPlayerThumbnailFallbackLiveData.value = attributes.getDrawable(R.styleable.VZBMiniPlayer_vzb_miniPlayerIconFallback)
        _progressDrawableLiveData.value = attributes.getDrawable(R.styleable.VZBMiniPlayer_vzb_miniPlayerProgressBar)
        _miniPlayerBackgroundColorLiveData.value = attributes.getColor(R.styleable.VZBMiniPlayer_vzb_miniPlayerBackgroundTint,
            ContextCompat.getColor(context, android.R.color.white))
        _titleStyleLiveData.value = attributes.getResourceId(R.styleable.VZBMiniPlayer_vzb_miniPlayerTitleLabelStyle, 0)
        _subtitleStyleLiveData.value = attributes.getResourceId(R.styleable.VZBMiniPlayer_vzb_miniPlayerSubtitleLabelStyle, 0)
        // The TypedArray is returned to its pool here, so it must not be read after this call.
        attributes.recycle()
    }

    /**
     * States other than 2, 3 and 4 leave the button as it was. State 4 only disables the button
     * and leaves its icon and listener unchanged.
     */
    fun updateButtonState(playbackButton: ImageView, playerState: Int, isStreamLive: Boolean) {
        Logger.d(LOG_TAG,"updateButtonState")
        when (playerState) {
            // playing, paused
            2, 3 -> setPlaybackButtonState(playbackButton, playerState, isStreamLive)
            4 -> {
                playbackButton.isEnabled = false
            }
        }
    }

    fun getCastingToMessage(context : Context): String {
        Logger.d(LOG_TAG,"getCastingToMessage")
        // Falls back to "TV" when any link in this chain is null, for example when no session or
        // screen is active.
        val friendlyName: String = sessionManager?.currentSession?.belsarioScreen?.screenInfo?.friendlyName ?: "TV"
        return context.resources.getString(R.string.belsario_casting_to, friendlyName)
    }

    fun loadImageURL(url: String, view : ImageView) {
        Logger.d(LOG_TAG,"loadImageURL with url = $url")
        // An empty URL starts no load, so the view keeps whatever image it already had.
        if (!TextUtils.isEmpty(url)) {
            UiUtils.getImageAsync(url, object : ICommandCallback<Bitmap> {
                override fun onSuccess(bmp: Bitmap) {
                    view.setImageBitmap(bmp)
                }

                override fun onFailure(error: BelsarioError) {
                    // Uses the fallback drawable as it stands when the load fails; this is null if
                    // applyAttributeSet() has not run or the style sets no fallback.
                    view.setImageDrawable(miniPlayerThumbnailFallbackLiveData.value)
                    Logger.w(LOG_TAG, "image load failed")
                }
            })
        }
    }

    private fun setPlaybackButtonState(playbackButton: ImageView,  playerState: Int, isStreamLive: Boolean) {
        Logger.d(LOG_TAG,"setPlaybackButtonState")
        playbackButton.isEnabled = true
        val isPlaying = 2 == playerState

        // The listener is replaced on each update so that the isPlaying value it captures matches
        // the state just shown.
        playbackButton.setOnClickListener(createPlaybackButtonClickListener(isPlaying, isStreamLive))
        // For example, a live stream with the live flag set and the stop button enabled gets the
        // stop icon and a click that calls stop(). With the stop button disabled, the button is
        // disabled and shows the pause icon. Non-live streams show pause while playing (2) and
        // play while paused (3).
        if (isStreamLive && disablePlayPauseButtonForLive)
            if (disableStopButton) {
                playbackButton.isEnabled = false
                Logger.d(LOG_TAG,"setPlaybackButtonState disableStopButton")
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_pause)
            }
            else {
                Logger.d(LOG_TAG,"setPlaybackButtonState !disableStopButton")
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_stop)
            }
        else if (2 == playerState) {
            Logger.d(LOG_TAG,"setPlaybackButtonState PLAYER_STATE_PLAYING")
            playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_pause)
        } else if (3 == playerState) {
            Logger.d(LOG_TAG,"setPlaybackButtonState PLAYER_STATE_PAUSED")
            playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_play)
        }
        // The tint is applied after the new image resource is set, so it affects the icon that was
        // just chosen rather than the previous one.
        val drawable: Drawable = playbackButton.drawable
        DrawableCompat.setTintList(drawable, playbackButtonTint?.let { ColorStateList.valueOf(it) })
        playbackButton.setImageDrawable(drawable)
    }

    private fun createPlaybackButtonClickListener(isPlaying : Boolean, isStreamLive: Boolean) : View.OnClickListener {
        Logger.d(LOG_TAG,"createPlaybackButtonClickListener")
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                videoClient?.apply {
                    // The flags are read when the click happens, but isPlaying and isStreamLive
                    // are the values captured when the listener was created. This branch order
                    // matches the icon order in setPlaybackButtonState().
                    if (isStreamLive && disablePlayPauseButtonForLive && !disableStopButton) this.stop()
                    else if (isPlaying) this.pause()
                    else this.play()
                }
            }
        }
    }
}
