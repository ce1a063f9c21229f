/*
 * Shows a cast bar whose content and visibility follow the MiniCastBarState values emitted by a
 * view model, switching between a status layout and a mini player. onViewCreated captures the root
 * view and the base container and starts the bar hidden. onStart attaches a permanent observer and
 * starts the view model and layouts, and onStop hides the bar and detaches that observer. For each
 * emitted state, a UiConfigManager flag decides whether to build the needed layout, swap it into
 * the base container and show the bar, or hide it. Every real visibility change is copied into the
 * view model and reported to the optional listener.
 */
package tv.belsario.api

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import tv.belsario.R
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.minicontroller.MiniCastBarStatesLayout
import tv.belsario.ui.minicontroller.MiniPlayerLayout
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarState
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarViewModel
import tv.belsario.utils.Logger

/**
 * Belsario MiniCastBarFragment is a Fragment that is used to display the
 * Belsario MiniCastBar.
 *
 * @see R.layout.vzb_mini_cast_bar_fragment
 */
class MiniCastBarFragment: Fragment(), View.OnClickListener {

    private lateinit var fragmentView: View
    private lateinit var baseLayout: FrameLayout

    /**
     * The mini player is set to null on every hide and rebuilt on demand, while the states layout
     * is created once and then reused.
     */
    private var miniPlayerLayout: MiniPlayerLayout? = null
    private var miniCastBarStatesLayout: MiniCastBarStatesLayout? = null

    //callback whenever the MiniCastBar visibility changes
    private var callback: MiniCastBarVisibilityListener? = null

    // Single observer instance so that onStop removes the one added in onStart
    private val stateObserver = Observer<MiniCastBarState> { state -> observeState()(state) }

    /**
     * Resolved on first access and fixed afterwards: when attached to an activity, the view model
     * is activity scoped and shared with other fragments of that activity; otherwise it is scoped
     * to this fragment.
     */
    private val viewModel: MiniCastBarViewModel by lazy {
        if (activity != null) {
            ViewModelProviders.of(activity!!)[MiniCastBarViewModel::class.java]
        } else {
            ViewModelProviders.of(this)[MiniCastBarViewModel::class.java]
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d(LOG_TAG, "onActivityCreated")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.d(LOG_TAG, "onCreateView")
        return inflater.inflate(R.layout.vzb_mini_cast_bar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(LOG_TAG, "onViewCreated")
        fragmentView = view

        // hideMiniCastBar runs before baseLayout is assigned, so its isInitialized check skips
        // clearing the container, but it still sets the root to GONE and notifies the listener if
        // the inflated view was not already GONE.
        createMiniCastBarStateLayout()

        hideMiniCastBar()

        baseLayout = view.findViewById(R.id.base_layout)

        // A click anywhere on the root view goes to onClick.
        fragmentView.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        Logger.d(LOG_TAG, "onStart miniPlayerLayout = $miniPlayerLayout")

        /* Start observing the viewmodel's statelivedata and keep calling
         * the observeState function whenever statelivedata changes
         */
        viewModel.stateLiveData.observeForever(stateObserver)

        //call onStart on viewmodel
        viewModel.onStart()

        //call onStart on layout(s)
        miniCastBarStatesLayout?.onStart()
        // Both calls to hideMiniCastBar clear miniPlayerLayout, so this only runs if a state
        // emission rebuilt it between them.
        miniPlayerLayout?.onStart()

    }

    override fun onStop() {
        super.onStop()
        Logger.d(LOG_TAG, "onStop")

        // Hiding the MiniCastBar explicitly when stopped. This also stops and drops the mini
        // player.
        hideMiniCastBar()

        // observeForever is not tied to the lifecycle, so the same stateObserver instance must be
        // removed here, after hiding. On the next onStart, LiveData delivers its current value to
        // the new observer, which rebuilds the bar.
        viewModel.stateLiveData.removeObserver(stateObserver)

        //call onStop on view model
        viewModel.onStop()

        //call onStop on layout(s)
        miniCastBarStatesLayout?.onStop()

    }

    override fun onClick(v: View) {
        Logger.d(LOG_TAG, "onClick")
        // When sessionManager is null, the click does nothing.
        viewModel.sessionManager?.onCastIconClicked(requireActivity())
    }

    /**
     * Builds a new lambda on each call, which stateObserver invokes at once. For example, PLAYING
     * with its flag on builds a MiniPlayerLayout if none exists and the fragment is added, makes
     * it the only child of baseLayout, then shows the bar. With the flag off, the bar is hidden.
     */
    private fun observeState(): (MiniCastBarState) -> Unit = { state ->
        when (state) {
            MiniCastBarState.NO_DEVICE_AVAILABLE -> {
                Logger.d(LOG_TAG, "NO_DEVICE_AVAILABLE")

                if (UiConfigManager.getInstance().getFlowMiniCastBarNoDeviceAvailableVisibility()) {
                    createMiniCastBarStateLayout()
                    miniCastBarStatesLayout?.let { addViewToBaseLayout(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }
            MiniCastBarState.NOT_CONNECTED -> {
                Logger.d(LOG_TAG, "NOT_CONNECTED")

                if (UiConfigManager.getInstance().getFlowMiniCastBarNotConnectedVisibility()) {
                    createMiniCastBarStateLayout()
                    miniCastBarStatesLayout?.let { addViewToBaseLayout(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }
            MiniCastBarState.CONNECTING -> {
                Logger.d(LOG_TAG, "CONNECTING")

                if (UiConfigManager.getInstance().getFlowMiniCastBarConnectingVisibility()) {
                    createMiniCastBarStateLayout()
                    miniCastBarStatesLayout?.let { addViewToBaseLayout(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }
            MiniCastBarState.CONNECTED -> {
                Logger.d(LOG_TAG, "CONNECTED")

                if (UiConfigManager.getInstance().getFlowMiniCastBarConnectedVisibility()) {
                    // The mini player is built but not displayed here, so a later PLAYING reuses
                    // this instance.
                    createMiniPlayer()
                    createMiniCastBarStateLayout()
                    miniCastBarStatesLayout?.let { addViewToBaseLayout(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }
            MiniCastBarState.PLAYING -> {
                Logger.d(LOG_TAG, "PLAYING")
                if (UiConfigManager.getInstance().getFlowMiniCastBarPlayingVisibility()) {
                    createMiniPlayer()
                    miniPlayerLayout?.let { addViewToBaseLayout(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }
        }
    }

    /**
     * Clearing first keeps exactly one child and lets the same instance be re-added, since addView
     * throws for a view that still has a parent.
     */
    private fun addViewToBaseLayout(view: View) {
        if (::baseLayout.isInitialized) {
            Logger.d(LOG_TAG, "addLayoutView view added")
            baseLayout.removeAllViews()
            baseLayout.addView(view)
        }
    }

    private fun showMiniCastBar() {
        Logger.d(LOG_TAG, "showMiniCastBarFragment")
        if (::fragmentView.isInitialized) {
            // Only a real change updates the view model and calls the listener, so repeated states
            // do not notify again.
            if (fragmentView.visibility != View.VISIBLE) {
                fragmentView.visibility = View.VISIBLE
                viewModel.isMiniCastBarVisible = true
                callback?.miniCastBarVisible()
            }
        }
    }

    private fun hideMiniCastBar() {
        Logger.d(LOG_TAG, "hideMiniCastBarFragment")
        // The mini player is stopped and dropped, so the next CONNECTED or PLAYING builds a new
        // one. The states layout is kept and reused.
        miniPlayerLayout?.onStop()
        miniPlayerLayout = null

        if (::baseLayout.isInitialized) {
            baseLayout.removeAllViews()
        }

        // Every hide resets the stored last state, including hides caused by a disabled config
        // flag.
        viewModel.lastMiniCastBarState = MiniCastBarState.NO_DEVICE_AVAILABLE

        if (::fragmentView.isInitialized) {
            if (fragmentView.visibility != View.GONE) {
                fragmentView.visibility = View.GONE
                viewModel.isMiniCastBarVisible = false
                callback?.miniCastBarHidden()
            }
        }
    }

    fun getMiniPlayerHeight() : Int {
        // Reads a dimension converted to whole pixels. The fragment must be attached for resources
        // to be available.
        return resources.getDimensionPixelOffset(R.dimen.BELSARIO_MINI_CASTBAR_height)
    }

    private fun createMiniCastBarStateLayout() {
        // The isAdded check matters because requireActivity throws when the fragment is detached.
        if (miniCastBarStatesLayout == null && isAdded) {
            miniCastBarStatesLayout = MiniCastBarStatesLayout(requireActivity())
        }
    }
    private fun createMiniPlayer() {
        if (miniPlayerLayout == null && isAdded) {
            miniPlayerLayout = MiniPlayerLayout(requireActivity())
        }
    }

    /**
     * Returns true if the mini cast bar is visible
     */
    fun isMiniPlayerVisible(): Boolean {
        Logger.d(LOG_TAG, "isMiniPlayerVisible = ${fragmentView.visibility}")
        // The result comes from the view model's flag, which showMiniCastBar and hideMiniCastBar
        // keep in step with the root view's visibility.
        return viewModel.isMiniCastBarVisible
    }

    /**
     * Set callback for mini castbar visibility change
     * @param callback listener notified when the mini castbar is shown or hidden
     */
    fun setCallback(callback: MiniCastBarVisibilityListener) {
        // Only one listener is kept, and each call replaces the previous one.
        this.callback = callback
    }

    companion object {
        const val LOG_TAG = "VZBSDK_MiniCastBarFragment"
    }

}
