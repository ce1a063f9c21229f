/*
 * Backs a mini cast controller bar by listening to the current session's video client and
 * republishing each non-null status through LiveData. It also reads styled attributes into
 * LiveData and fields, and uses them to drive the playback button's icon, tint, enabled state and
 * click action. init() must run first; until it does, videoClient is null, so no statuses arrive
 * and clicks do nothing. applyAttributeSet() should run before buttons are styled or images fail
 * to load, because it supplies the tint and fallback thumbnail. removeVideoStatusListener()
 * detaches from the same client captured in init().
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
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class MiniPlayerViewModel : ViewModel(), VideoClient.VideoStatusListener {
    private val LOG_TAG = "VZBSDK_MiniPlayerViewModel"

    private val _videoStatusLiveData = MutableLiveData<VideoStatus>()
    val videoStatusLiveData: LiveData<VideoStatus> = _videoStatusLiveData

    private val _miniPlayerThumbnailFallbackLiveData = MutableLiveData<Drawable>()
    val miniPlayerThumbnailFallbackLiveData: LiveData<Drawable> = _miniPlayerThumbnailFallbackLiveData

    private val _progressDrawableLiveData = MutableLiveData<Drawable>()
    val progressDrawableLiveData: LiveData<Drawable> = _progressDrawableLiveData

    private val _titleStyleLiveData = MutableLiveData<Int>()
    val titleStyleLiveData: LiveData<Int> = _titleStyleLiveData

    private val _subtitleStyleLiveData = MutableLiveData<Int>()
    val subtitleStyleLiveData: LiveData<Int> = _subtitleStyleLiveData

    /**
     * Assigned by init(); stays null if there is no current session.
     */
    var sessionManager: BelsarioSessionManager? = null
    /**
     * Captured once in init(); the listener and all click actions act on this client.
     */
    var videoClient: VideoClient? = null
    /**
     * Null until applyAttributeSet() runs; while null, setPlaybackButtonState passes a null tint
     * list, which clears any tint.
     */
    private var playbackButtonTint: Int? = null
    /**
     * -1 means unset; setImageViewScaleType only acts on values 0 to 3.
     */
    private var scaleTypeIndex: Int = -1

    fun init() {
        val belsarioContext = BelsarioContext.getInstance()
        sessionManager = belsarioContext.sessionManager
        // With no current session this is null, so the listener is not registered and button
        // clicks become no-ops.
        videoClient = sessionManager?.currentSession?.videoClient
        addVideoStatusListener()
    }

    private fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")
        videoClient?.addVideoStatusListener(this)
    }

    /**
     * Uses the client captured in init(); if that client is null, nothing is removed.
     */
    fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        videoClient?.removeVideoStatusListener(this)
    }

    /**
     * Null statuses are dropped, so observers keep the last delivered value. Because setValue is
     * used, this callback must arrive on the main thread.
     */
    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated")
        videoStatus?.let {
            _videoStatusLiveData.value = videoStatus
        }
    }

    fun applyAttributeSet(context: Context) {
        // Passing a null AttributeSet means every value comes from the default style resource.
        // Missing entries fall back to black tint, style id 0 and scale index -1.
        val typedArray = context.obtainStyledAttributes(
            null,
            R.styleable.VZBMiniCastBar,
            0,
            R.style.Widget_Belsario_Futura_BelsarioMiniCastBar
        )

        playbackButtonTint = typedArray.getColor(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarPlayingPlaybackButtonTint,
            ContextCompat.getColor(context, android.R.color.black)
        )
        _miniPlayerThumbnailFallbackLiveData.value =
            typedArray.getDrawable(R.styleable.VZBMiniCastBar_vzb_miniCastBarPlayingThumbnailFallback)
        _titleStyleLiveData.value = typedArray.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarPlayingTitleLabelStyle,
            0
        )
        _subtitleStyleLiveData.value = typedArray.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarPlayingSubtitleLabelStyle,
            0
        )
        scaleTypeIndex = typedArray.getInt(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarPosterImageScaleType,
            -1
        )

        // The TypedArray must not be read after this call, so every value is copied out above.
        typedArray.recycle()
    }

    fun setImageViewScaleType(imageView: ImageView) {
        // For example, an attribute value of 1 gives CENTER_CROP; -1 or any value above 3 leaves
        // the view's scale type unchanged.
        when (scaleTypeIndex) {
            0 -> imageView.scaleType = ImageView.ScaleType.CENTER
            1 -> imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            2 -> imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            3 -> imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    fun updateButtonState(playbackButton: ImageView, playerState: Int, isStreamLive: Boolean) {
        Logger.d(LOG_TAG, "updateButtonState")
        // Any other state leaves the button untouched.
        when (playerState) {
            // playing, paused
            VideoStatus.PLAYER_STATE_PLAYING,
            VideoStatus.PLAYER_STATE_PAUSED ->
                setPlaybackButtonState(playbackButton, playerState, isStreamLive)
            // Buffering disables the button without changing its icon; the next playing or paused
            // update re-enables it through setPlaybackButtonState.
            VideoStatus.PLAYER_STATE_BUFFERING ->
                playbackButton.isEnabled = false
        }
    }

    fun getCastingToMessage(context: Context): String {
        Logger.d(LOG_TAG, "getCastingToMessage")
        val currentScreen = sessionManager?.currentSession?.belsarioScreen
        // Falls back to "TV" when there is no session, no screen or no friendly name.
        val screenName = currentScreen?.screenInfo?.friendlyName ?: "TV"
        return context.resources.getString(
            R.string.belsario_casting_to,
            screenName
        )
    }

    fun loadImageURL(url: String,
                     view: ImageView) {
        Logger.d(LOG_TAG, "loadImageURL with url = $url")
        // An empty URL does nothing, so the view keeps whatever image it already shows.
        if (!TextUtils.isEmpty(url)) {
            UiUtils.getImageAsync(url, object : ICommandCallback<Bitmap> {
                override fun onSuccess(result: Bitmap) {
                    view.setImageBitmap(result)
                }

                override fun onFailure(error: BelsarioError) {
                    // Sets the fallback from applyAttributeSet(), which is null if that method has
                    // not run.
                    view.setImageDrawable(_miniPlayerThumbnailFallbackLiveData.value)
                    Logger.w(LOG_TAG, "image load failed")
                }
            })
        }
    }

    // Helpers
    private fun setPlaybackButtonState(playbackButton: ImageView,
                               playerState: Int,
                               isStreamLive: Boolean
    ) {
        Logger.d(LOG_TAG, "setPlaybackButtonState")
        // Re-enables a button that a buffering update disabled.
        playbackButton.isEnabled = true

        val isPlaying = VideoStatus.PLAYER_STATE_PLAYING == playerState
        // A new listener is made on every update; it captures whether playback was playing at this
        // moment.
        playbackButton.setOnClickListener(createPlaybackButtonClickListener(isPlaying, isStreamLive))

        if (isStreamLive) {
            // live content
            val disablePlayPauseButtonForLiveContentMiniCastBar = UiConfigManager.getInstance().disablePlayPauseButtonForLiveContentMiniCastBar()
            // When this flag is set, live content always shows the stop icon, whatever the action
            // type.
            if (disablePlayPauseButtonForLiveContentMiniCastBar) {
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_stop)
                Logger.d(LOG_TAG, "setPlaybackButtonState disablePlayPauseButtonForLiveContentMiniCastBar")
            } else {
                // An unrecognised action type leaves the icon as it was, though the tint below is
                // still reapplied.
                when (UiConfigManager.getInstance().playActionButtonTypeForLiveContent) {
                    "playpause" -> {
                        if (VideoStatus.PLAYER_STATE_PLAYING == playerState) {
                            playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_pause)
                        } else if (VideoStatus.PLAYER_STATE_PAUSED == playerState) {
                            playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_play)
                        }
                    }
                    "stop" ->
                        // Uses the stop icon
                        playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_stop)
                    else -> {
                    }
                }
                Logger.d(LOG_TAG, "setPlaybackButtonState !disablePlayPauseButtonForLiveContentMiniCastBar")
            }
        } else {
            if (VideoStatus.PLAYER_STATE_PLAYING == playerState) {
                // VOD Content
                Logger.d(LOG_TAG, "setPlaybackButtonState PLAYER_STATE_PLAYING")
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_pause)
            } else if (VideoStatus.PLAYER_STATE_PAUSED == playerState) {
                Logger.d(LOG_TAG, "setPlaybackButtonState PLAYER_STATE_PAUSED")
                playbackButton.setImageResource(R.drawable.cast_ic_mini_controller_play)
            }
        }
        // Tints whatever drawable the branches above left in place; a null colorStateList removes
        // the tint.
        val drawable = playbackButton.drawable
        val colorStateList = playbackButtonTint?.let {
            ColorStateList.valueOf(it)
        }
        if (drawable != null) {
            DrawableCompat.setTintList(drawable, colorStateList)
            playbackButton.setImageDrawable(drawable)
        }
    }

    /**
     * The config is re-read on each click rather than at creation. For example, with live content,
     * "playpause" and the disable flag set, the icon shows stop but a click does nothing. With
     * "stop", a click calls stop() regardless of the flag.
     */
    private fun createPlaybackButtonClickListener(
        isPlaying: Boolean,
        isStreamLive: Boolean): View.OnClickListener {
        Logger.d(LOG_TAG, "createPlaybackButtonClickListener")
        return View.OnClickListener {
            // With no client, a click has no effect.
            videoClient?.let { videoClient ->
                val disablePlayPauseButtonForLiveContentMiniCastBar = UiConfigManager.getInstance().disablePlayPauseButtonForLiveContentMiniCastBar()
                if (isStreamLive) {
                    when (UiConfigManager.getInstance().playActionButtonTypeForLiveContent) {
                        "playpause" -> {
                            if (!disablePlayPauseButtonForLiveContentMiniCastBar) {
                                if (isPlaying) {
                                    videoClient.pause()
                                } else {
                                    videoClient.play()
                                }
                            }
                        }
                        "stop" -> videoClient.stop()
                    }
                } else {
                    // VOD toggles from the captured state: a button created while playing pauses,
                    // and one created while paused plays.
                    if (isPlaying) {
                        videoClient.pause()
                    } else {
                        videoClient.play()
                    }
                }
            }
        }
    }
}
