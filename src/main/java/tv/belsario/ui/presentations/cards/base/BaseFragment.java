/*
 * Base fragment for cards: logs each lifecycle step, keeps its instance across configuration
 * changes, and holds an optional controller that onDestroy notifies through cardWasDismissed. When
 * the fragment's animator is created, the action bar of a RemoteActivity host is hidden or shown
 * depending on whether an OverlayFragment is on top of the UI stack, either at once or when the
 * animation ends. Controller access is synchronized on the fragment, so setController,
 * getCardController and onDestroy agree on one value. Helpers post error toasts on the UI thread,
 * dismiss the card through the stack manager and read the selected devices from the current device
 * model.
 */
package tv.belsario.ui.presentations.cards.base;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import tv.belsario.api.RemoteActivity;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.utils.Logger;

public class BaseFragment<CONTROLLER extends BaseCardViewController> extends Fragment {

    /**
     * Taken from the runtime class, so subclasses log under their own name rather than
     * BaseFragment's.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Null until setController runs; read and written only while holding this fragment's monitor.
     */
    private CONTROLLER cardController;

    // ==========================================================================
    // Fragment lifecycle
    // ==========================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.v(LOG_TAG, "In onAttach");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.v(LOG_TAG, "In onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(LOG_TAG, "In onCreate");

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v(LOG_TAG, "In onCreateView");

        // Subclasses that need a view override this; OverlayFragment does so without calling it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.v(LOG_TAG, "In onViewCreated");
    }

    /**
     * Besides loading the transition's animator, this decides action bar visibility, deferring
     * that decision to the end of the animation when there is one.
     */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Logger.v(LOG_TAG, "In onCreateAnimator");

        Animator anim = null;

        // nextAnim holds an animator resource id; loading it throws a
        // resource not found exception when no animation is set, instead
        // of returning null. This is why we need the try-catch
        try {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
        catch (Resources.NotFoundException e) {
        }

        if (null != anim) {
            // Register for various animation events
            final Fragment self = this;

            // The listener reaches the fragment through self, because this inside the anonymous
            // class is the listener.
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.v("BaseFragment", "onAnimationStart()");
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    Logger.v("BaseFragment", "onAnimationEnd()");

                    // Show the action bar only when there is no
                    // OverlayFragment on top of the stack
                    Fragment topFragment = BelsarioUi.getStackManager().getTopFragment();
                    // Examples: an OverlayFragment on top hides the bar; a plain card on top shows
                    // it; an empty stack hides it only when this finished fragment is itself an
                    // overlay.
                    if (topFragment instanceof OverlayFragment || ((null == topFragment) && (self instanceof OverlayFragment))) {
                        hideActionBar();
                    }
                    else {
                        showActionBar();
                    }
                }

                // Cancellation needs no handling here, because Animator.cancel also dispatches
                // onAnimationEnd, which updates the action bar.
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // No animation, update the action bar right away
        else {
            Logger.v("BaseFragment", "No animation");
            // Show the action bar only when there is no OverlayFragment on top of the stack
            Fragment topFragment = BelsarioUi.getStackManager().getTopFragment();
            // Same rule as in onAnimationEnd, applied immediately because no animator will report
            // an end.
            if (topFragment instanceof OverlayFragment || ((null == topFragment) && (this instanceof OverlayFragment))) {
                hideActionBar();
            }
            else {
                showActionBar();
            }
        }

        return anim;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.v(LOG_TAG, "In onConfigurationChanged");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.v(LOG_TAG, "In onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.v(LOG_TAG, "In onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.v(LOG_TAG, "In onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.v(LOG_TAG, "In onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.v(LOG_TAG, "In onDestroyView" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(LOG_TAG, "In onDestroy");

        // Because the instance is retained, onDestroy is not called on a rotation, so the
        // controller hears of the dismissal only when the card is really destroyed.
        synchronized (this) {

            if (null != cardController) {
                cardController.cardWasDismissed(this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.v(LOG_TAG, "In onDetach");
    }

    // ==========================================================================
    // Public methods
    // ==========================================================================

    public void setController(@NonNull CONTROLLER controller) {
        // Replaces any earlier controller; only the latest one is notified on destroy.
        synchronized (this) {
            cardController = controller;
        }
    }

    /**
     * Null until setController has been called.
     */
    @Nullable
    public CONTROLLER getCardController() {
        synchronized (this) {
            return cardController;
        }
    }

    /**
     * Only the false case acts: it hides a bar that is currently showing. Otherwise visibility is
     * left to onCreateAnimator.
     */
    protected void enableActionBar(boolean showActionBar) {
        Logger.v("BaseFragment", " enableActionBar " + showActionBar);
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            if(showActionBar) {
                // NOTE: Do not show it, since it needs to be shown only when there is no
                // OverlayFragment below the overlayed fragment
            }
            else if(actionBar.isShowing()){
                hideActionBar();
            }
        }
    }

    protected void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.show();
        }
    }
    
    private void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
        	actionBar.hide();
        }
    }

    /**
     * Null when the fragment has no activity, the host is not a RemoteActivity, or it has no
     * support action bar; the show, hide and enable helpers all check for this.
     */
    @Nullable
    private ActionBar getActionBar() {
        ActionBar actionBar = null;

        Activity activity = getActivity();
        if (activity instanceof RemoteActivity) {
            actionBar = ((RemoteActivity) activity).getSupportActionBar();
        }

        return actionBar;
    }

    /**
     * Can be called off the UI thread, because the toast is posted through the host activity; does
     * nothing when the fragment has no activity.
     */
    public void showError(String errorMsg) {
        // Captured once, so the posted runnable uses this activity even if the fragment detaches
        // before the runnable runs.
        final Activity activity = getActivity();
        if (null != activity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void dismiss() {
        // Only fragments that also implement BaseCardView go through the stack manager; for any
        // other fragment this call does nothing.
        if (this instanceof BaseCardView) {
            BelsarioUi.getStackManager().dismissCard((BaseCardView) this);
        }
    }

    /**
     * The runnable is dropped silently when no activity is attached.
     */
    protected void runOnUiThread(Runnable r) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Both device getters read CurrentDeviceModelFactory's shared instance at call time; the
     * fragment caches nothing.
     */
    protected DeviceInstance getSelectedDevice() {
        return CurrentDeviceModelFactory.getInstance().getSelectedDevice();
    }

    protected DeviceInstance getPreSelectedDevice() {
        return CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
    }
}
