/*
 * Shows a mini player whose view is inflated from a layout resource and kept in step with LiveData
 * from a MiniPlayerViewModel shared by the host FragmentActivity. Each non-null video status
 * updates the thumbnail, the title and subtitle, the progress bar and the playback button. Style
 * values set the text appearance of the two labels. Observers are registered with observeForever
 * during construction and again in onStart, and are removed in onStop, so the owner must pair
 * these calls to detach them.
 */
package tv.belsario.ui.minicontroller

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import java.util.Locale
import tv.belsario.R
import tv.belsario.api.session.VideoStatus
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.ui.minicontroller.viewmodel.MiniPlayerViewModel
import tv.belsario.utils.Logger

/**
 * MiniPlayer layout
 */
class MiniPlayerLayout(context: Context) : RelativeLayout(context) {

    companion object {
        private const val LOG_TAG = "VZBSDK_MiniPlayerLayout"
    }

    /**
     * Resolved on first use. The view's context must be a FragmentActivity or the cast throws, so
     * the view model is shared with the rest of that activity.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(context as FragmentActivity).get(MiniPlayerViewModel::class.java)
    }

    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView
    private lateinit var playbackButton: ImageView
    private lateinit var progressBar: ProgressBar

    /**
     * The URL of the image last sent to loadImageURL. An empty value means nothing has been
     * loaded, so the next non-empty URL always triggers a load.
     */
    private var lastThumbnail = ""

    // Kept as fields so the same instances can be removed again in onStop
    private val videoStatusObserver = Observer<VideoStatus?>(observeVideoStatus())
    private val titleStyleObserver = Observer<Int?>(observeTitleStyle())
    private val subtitleStyleObserver = Observer<Int?>(observeSubtitleStyle())

    init {
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.vzb_mini_player, this)
        baseView = findViewById(R.id.rl_mini_player)
        thumbnailView = findViewById(R.id.thumbnail_view)
        lastThumbnail = ""
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)
        playbackButton = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)
        // The observers are attached before the view model is initialised, so values that init or
        // applyAttributeSet post reach this view.
        observeLiveData()
        viewModel.init()
        viewModel.applyAttributeSet(context)
        // The fallback shows from the start, so a video with no image URL has it too
        thumbnailView.setImageDrawable(viewModel.miniPlayerThumbnailFallbackLiveData.value)
    }

    private fun observeLiveData() {
        viewModel.videoStatusLiveData.observeForever(videoStatusObserver)
        viewModel.titleStyleLiveData.observeForever(titleStyleObserver)
        viewModel.subtitleStyleLiveData.observeForever(subtitleStyleObserver)
    }

    private fun observeSubtitleStyle(): (Int?) -> Unit {
        return {
            it?.let {
                TextViewCompat.setTextAppearance(subtitleLabelView, it)
            }
        }
    }

    private fun observeTitleStyle(): (Int?) -> Unit {
        return {
            it?.let {
                TextViewCompat.setTextAppearance(titleLabelView, it)
            }
        }
    }

    private fun observeVideoStatus(): (VideoStatus?) -> Unit {
        return {
            // Null statuses are ignored and leave the view as it was.
            it?.let { videoStatus ->
                updateView(videoStatus)
                viewModel.updateButtonState(
                    playbackButton,
                    videoStatus.playerState,
                    videoStatus.isStreamLive
                )
            }
        }
    }

    private fun updateView(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG, "updateView")

        val currentVideo = CurrentVideoModel.getInstance().currentVideo
        // The current video's image URL wins over the status URL, which is used only when there is
        // no current video or it gives no URL.
        val thumbnailUrl = currentVideo?.getImageURL() ?: videoStatus.imageUrl

        // The image is reloaded only when the URL changes. The fallback drawable (set at init for
        // an empty URL) shows until the load completes, or stays if the URL is empty.
        if (thumbnailUrl != lastThumbnail) {
            thumbnailView.setImageDrawable(viewModel.miniPlayerThumbnailFallbackLiveData.value)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                context?.let {
                    viewModel.loadImageURL(thumbnailUrl, thumbnailView)
                }
                viewModel.setImageViewScaleType(thumbnailView)
                // Only a non-empty URL is remembered. If the URL goes from "a" to "", the fallback
                // is shown and lastThumbnail stays "a", so a later "a" loads again.
                lastThumbnail = thumbnailUrl
            }
        }

        // With no title, the casting message becomes the title and the subtitle is blanked.
        // Otherwise an empty subtitle falls back to the casting message, and either is upper-cased
        // in the default locale.
        if (videoStatus.title != null) {
            titleLabelView.text = videoStatus.title
            val subtitleLabel =
                if (TextUtils.isEmpty(videoStatus.subTitle)) viewModel.getCastingToMessage(context) else videoStatus.subTitle
            subtitleLabelView.text = subtitleLabel?.toUpperCase(Locale.getDefault())
        } else {
            titleLabelView.text = viewModel.getCastingToMessage(context)
            subtitleLabelView.text = ""
        }

        // For a live stream, max and progress are both 1, so the bar shows full. Otherwise the
        // duration and position are truncated to Int; for example, a duration of 3600 and a
        // position of 900 fill a quarter of the bar.
        progressBar.max = if (videoStatus.isStreamLive) 1 else videoStatus.streamDuration.toInt()
        progressBar.progress =
            if (videoStatus.isStreamLive) 1 else videoStatus.streamPosition.toInt()
    }

    /**
     * Pairs with onStop: call this when the view becomes visible again so updates resume.
     */
    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        observeLiveData()
    }

    /**
     * Observers were added with observeForever, so they stay active until this removes them.
     */
    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        removeObservers()
    }

    private fun removeObservers() {
        viewModel.videoStatusLiveData.removeObserver(videoStatusObserver)
        viewModel.titleStyleLiveData.removeObserver(titleStyleObserver)
        viewModel.subtitleStyleLiveData.removeObserver(subtitleStyleObserver)
    }

    /**
     * Returns the view to an empty state and detaches the view model's video client and status
     * listener. Resetting lastThumbnail makes the next status reload its image.
     */
    private fun clear() {
        Logger.d(LOG_TAG, "clear")
        titleLabelView.text = ""
        subtitleLabelView.text = ""
        lastThumbnail = ""
        progressBar.progress = 0
        progressBar.max = 0
        playbackButton.setOnClickListener(null)
        viewModel.miniPlayerThumbnailFallbackLiveData.value?.let {
            thumbnailView.setImageDrawable(it)
        }
        viewModel.videoClient = null
        viewModel.removeVideoStatusListener()
    }

}
