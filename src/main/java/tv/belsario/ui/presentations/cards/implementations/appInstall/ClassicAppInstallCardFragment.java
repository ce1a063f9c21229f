/*
 * Runs a step-by-step flow on a card that installs an app on the selected TV device. The steps are
 * a prompt, opening the store, confirming, waiting and success, with error as a final branch.
 * Button taps and device-controller callbacks only post step numbers to a main-thread Handler. The
 * handler moves mCurrentState forward, swaps in the matching view from the factory, sends the next
 * controller command and logs stage metrics with a shared Profiler. The current step is saved to
 * the Bundle and restored in onViewCreated. onDestroy drops queued steps and logs a cancellation
 * if the flow had not finished.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Belsario channel install card for displaying instructions and icons during the process of channel installation.
 */
public class ClassicAppInstallCardFragment extends BaseFragment<AppInstallCardContract.Controller> implements AppInstallCardContract.View {

    private static final String LOG_TAG = ClassicAppInstallCardFragment.class.getSimpleName();

    /**
     * Bundle key under which handleInstallError stores the error code and the handler's ERROR case
     * reads it back.
     */
    private static final String ERROR_KEY = "ERROR_MSG";
    /**
     * Bundle key for mCurrentState's step number, written in onSaveInstanceState and read in
     * onViewCreated.
     */
    private static final String CURRENT_STEP = "current_step";
    /**
     * Delay of 30 000 ms on the manual-confirm path before WAITING_FOR_APP_INSTALL is delivered.
     */
    private static final int CONFIRM_TO_WAITING_TIMEOUT = 30 * 1000;

    /**
     * Compile-time check on the int codes that AppInstallViewFactory.getView accepts; source
     * retention keeps it out of the runtime.
     */
    @IntDef({PROMPT_VIEW, LAUNCHING_VIEW, CONFIRMING_VIEW, WAITING_VIEW, SUCCESS_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppInstallView {}

    /**
     * View codes are separate from InstallEvent steps, though PROMPT_VIEW to SUCCESS_VIEW (0 to 4)
     * share the numbers of the first five steps; the showX methods pick the codes by name.
     */
    public static final int PROMPT_VIEW = 0;
    public static final int LAUNCHING_VIEW = 1;
    public static final int CONFIRMING_VIEW = 2;
    public static final int WAITING_VIEW = 3;
    public static final int SUCCESS_VIEW = 4;

    /**
     * UI update handler
     */
    protected AppInstallHandler mHandler;

    /**
     * Static, so the static AppInstallHandler can read it directly; every instance shares it and
     * each onCreate replaces it.
     */
    protected static Profiler mProfiler;

    /**
     * Holder inside the inflated layout; showInstallView keeps exactly one step view in it.
     */
    protected ViewGroup mViewContainer;
    protected View mViewLayout;

    /**
     * Starts at step 0; onViewCreated and the handler write it, onDestroy and onSaveInstanceState
     * read it, and the handler only ever raises its step.
     */
    protected InstallEvent mCurrentState = InstallEvent.PROMPT_APP_INSTALL;

    /**
     * Must exist before any showX call; onCreateView builds it, and onViewCreated shows the first
     * view afterwards.
     */
    protected AppInstallViewFactory mViewFactory;

    /**
     * Sets up the event handler and starts the install card metrics.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-argument Handler constructor binds to the calling thread's Looper, so queued
        // install events run on the thread that runs onCreate.
        mHandler = new AppInstallHandler(this);
        mProfiler = new Profiler();

        // A retained instance is not destroyed and recreated on configuration changes, so
        // mHandler, mProfiler and mCurrentState carry over and onCreate does not log the card as
        // shown again.
        setRetainInstance(true);

        // Begin Metrics
        MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0, 0);
        // Reset then mark, so the first stage metric measures from the moment the card was
        // created.
        mProfiler.reset();
        mProfiler.mark();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.vzb_fragment_app_install, container, false);
        mViewContainer = view.findViewById(R.id.vzb_appInstall_rootView);

        // A new factory each time the view is created, so cached names and icons are looked up
        // again for the new view hierarchy.
        mViewFactory = new AppInstallViewFactory(getActivity());

        return view;
    }

    /**
     * Shows the view for the saved install step, or the install prompt when there is none.
     * @param view Required, non-null View
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Step 0 is PROMPT_APP_INSTALL, used when nothing was saved.
        int currentStep = 0;

        if (null != savedInstanceState) {
            currentStep = savedInstanceState.getInt(CURRENT_STEP, 0);
        }

        // getEventAtStep throws for an unknown step; the saved value only ever comes from
        // mCurrentState.step, so it maps back to an event.
        mCurrentState = InstallEvent.getEventAtStep(currentStep);

        // Only the view is rebuilt for the restored step; no controller command is re-sent. For
        // example, saved step 3 shows the waiting view.
        switch (mCurrentState) {
            case PROMPT_APP_INSTALL:
                showAppInstallPromptView();
                break;
            case LAUNCHING_APP_STORE:
                showAppLaunchingOnScreenView();
                break;
            case CONFIRMING_APP_INSTALL:
                showConfirmAppInstallView();
                break;
            case WAITING_FOR_APP_INSTALL:
                showWaitingForAppToInstallView();
                break;
            case INSTALL_SUCCESSFUL:
                showAppInstallSuccessView();
                break;
            // ERROR has no view of its own, so the card is dismissed instead.
            case ERROR:
                dismiss();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drop any pending install events
        handleClearMessages();

        // True for steps 0 to 3. Leaving during the prompt, launch, confirm or waiting step logs a
        // cancellation with the stage reached. At INSTALL_SUCCESSFUL (4) or ERROR (5), nothing is
        // logged.
        if (mCurrentState.isOrPrecedes(InstallEvent.WAITING_FOR_APP_INSTALL)) {
            Logger.v(ClassicAppInstallCardFragment.LOG_TAG, "Clearing selected device, current state = " + mCurrentState.toString());

            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, mCurrentState.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "DISMISS_BUTTON");
            mProfiler.mark();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the step number is saved; onViewCreated turns it back into an event.
        outState.putInt(CURRENT_STEP, mCurrentState.step);
    }

    /**
     * Class labeling the view events with corresponding integer codes needed by the Handler.
     */
    enum InstallEvent {

        /**
         * Each step number is also the Message.what code posted to the handler, and the numeric
         * order is the flow's order. ERROR has the highest step, so once it is reached every later
         * message is dropped.
         */
        PROMPT_APP_INSTALL(0, MetricsEvent.APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(1, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(2, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(3, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(4, MetricsEvent.APP_INSTALL_COMPLETED),
        ERROR(5, MetricsEvent.APP_INSTALL_FAILURE);

        /**
         * Private, yet the outer class reads it directly in onSaveInstanceState, which Java
         * permits for nested types.
         */
        private int step;
        private MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent metricsEvent) {
            this.step = step;
            this.metricsEvent = metricsEvent;
        }

        public int step() {
            return step;
        }

        public MetricsEvent metricsEvent() {
            return metricsEvent;
        }

        /**
         * Linear search over all six events; a step with no event, such as 6, throws
         * NoSuchElementException.
         */
        public static InstallEvent getEventAtStep(int step) {
            for (InstallEvent event : InstallEvent.values()) {
                if (event.step() == step) {
                    return event;
                }
            }
            throw new NoSuchElementException("Event does not exist with step: " + step);
        }

        /**
         * Inclusive comparison. CONFIRMING (2) against WAITING (3) is true, WAITING against itself
         * is true, and INSTALL_SUCCESSFUL (4) against WAITING is false.
         */
        public boolean isOrPrecedes(InstallEvent otherEvent) {
            return step() <= otherEvent.step();
        }

        @NonNull
        @Override
        public String toString() {
            // For example, "InstallEvent: WAITING_FOR_APP_INSTALL, step: 3".
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }

    /**
     * Handler that moves the install flow forward one event at a time, holding the fragment weakly.
     */
    private static class AppInstallHandler extends Handler {

        /**
         * Weak, so a queued message, such as the 30 s delayed step, does not keep a destroyed
         * fragment reachable.
         */
        WeakReference<ClassicAppInstallCardFragment> mAppInstallFragment;

        public AppInstallHandler(ClassicAppInstallCardFragment appInstallFragment) {
            mAppInstallFragment = new WeakReference<>(appInstallFragment);
        }

        private ClassicAppInstallCardFragment getFragment() {
            return mAppInstallFragment.get();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // msg.what is a step posted by handleInstallEvent or handleInstallError; any other
            // value makes getEventAtStep throw.
            InstallEvent event = InstallEvent.getEventAtStep(msg.what);
            Logger.i(LOG_TAG, "Handling event: " + event.toString());

            // If the fragment is no longer attached to an activity, stop propagating the event
            if (null == getFragment() ||
                    null == getFragment().getActivity() ||
                    null == getFragment().getSelectedDevice()) {
                Logger.i(LOG_TAG, "Ignoring event because view detached:");
                return;
            }

            // Moves forward only: an event is handled only when its step is greater than the
            // current one, though it may skip steps. Suppose the manual path's delayed WAITING (3)
            // arrives after polling already set INSTALL_SUCCESSFUL (4). Since 3 is not greater
            // than 4, it is dropped, as are duplicate events.
            if (event.isOrPrecedes(getFragment().mCurrentState)) {
                Logger.i(LOG_TAG, "Ignoring unnecessary event message: " + event.toString() + " currentEvent = " + getFragment().mCurrentState.toString());
                return;
            }

            // Kept so the ERROR case can report which stage the failure happened in.
            InstallEvent previousState = getFragment().mCurrentState;
            // The state changes before the views and commands run, so any message they post is
            // compared against the new step.
            getFragment().mCurrentState = event;

            switch (event) {
                // Shows the store view and sends launchAppStore; its callback posts
                // CONFIRMING_APP_INSTALL after 2000 ms or an ERROR.
                case LAUNCHING_APP_STORE:
                    getFragment().showAppLaunchingOnScreenView();
                    getFragment().doLaunchAppStore();
                    MetricsAdapter.logStage(event.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                // View, metrics and the choice between automatic and manual confirmation are left
                // to handleConfirmAppInstall.
                case CONFIRMING_APP_INSTALL:
                    getFragment().handleConfirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    // Logs the stage without marking, so the next stage's time since mark also
                    // covers the time spent waiting.
                    getFragment().showWaitingForAppToInstallView();
                    MetricsAdapter.logStage(event.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    break;
                case INSTALL_SUCCESSFUL: {
                    getFragment().showAppInstallSuccessView();
                    getFragment().doLaunchAppAndConnect();
                    MetricsAdapter.logStage(event.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                }
                    break;
                case ERROR: {
                    // The code from handleInstallError, such as "COMMAND_FAILED" or
                    // "EXCEEDED_TIMEOUT"; the text shown to the user is fixed and does not include
                    // it.
                    String errorMsg = msg.getData().getString(ERROR_KEY);

                    getFragment().showError("Error install app, try again.");

                    // Hands the error code to the card controller after the error is shown.
                    getFragment().doCancelAppInstallDueToError(errorMsg);
                    MetricsAdapter.logStageFailure(event.metricsEvent(), previousState.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), BelsarioError.newError(errorMsg, "Error installing app"));
                }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Either the device confirms the install itself, and a successful confirm posts WAITING at
     * once, or the user confirms by hand. On the manual path WAITING is posted 30 s later. On the
     * automatic path the store view stays on screen until WAITING arrives.
     */
    private void handleConfirmAppInstall() {
        DeviceInstance selectedDevice = getSelectedDevice();
        // A missing device or controller counts as "cannot confirm" and takes the manual path.
        boolean canConfirmAppInstall = (null != selectedDevice) &&
                (null != selectedDevice.mDeviceController) &&
                (selectedDevice.mDeviceController.canConfirmAppInstall());

        if (canConfirmAppInstall) {
            // Confirm that app is installing on platforms that support it
            doConfirmAppInstall();
        } else {
            // Manually confirm
            showConfirmAppInstallView();
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
            mProfiler.mark();
            // Delivered after CONFIRM_TO_WAITING_TIMEOUT, 30 000 ms, unless a later step overtakes
            // it or onDestroy clears it.
            handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
        }
        // Polling starts at once on both paths. If the app is found before 30 s pass,
        // INSTALL_SUCCESSFUL (4) arrives first and the delayed WAITING (3) is then dropped by the
        // handler.
        doPollForAppInstall();
    }

    /**
     * Utility method for creating an emptyMessage from the view state and sending it to the Handler.
     * Use this when advancing states.
     * @param event view state to enter into the Handler queue
     */
    private void handleInstallEvent(InstallEvent event) {
        // When isDetached() reports true, the event is not posted at all.
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString());
        // An empty message whose what is the step; the handler needs no payload for these events.
        mHandler.sendEmptyMessage(event.step());
    }

    /**
     * Utility method for creating an emptyMessage from the view state and sending it to the Handler.
     * Use this method when trying to delay when the next view state is to be entered into Handler queue.
     * @param event view state to enter into the Handler queue
     * @param delay time (in ms) before message is to be executed
     */
    private void handleInstallEvent(InstallEvent event, int delay) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + delay);
        // The delay is in milliseconds; onDestroy's handleClearMessages removes the message if it
        // is still queued.
        mHandler.sendEmptyMessageDelayed(event.step(), delay);
    }

    /**
     * Utility method for creating a Message with a string containing info about the error.
     * This Message will be inserted into the message queue when an error occurs.
     * @param errorMessage info about why the error occurred
     */
    private void handleInstallError(String errorMessage) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());
            return;
        }

        // The code travels in the message data under ERROR_KEY, and what is set to step 5.
        Bundle args = new Bundle();
        args.putString(ERROR_KEY, errorMessage);
        Message error = new Message();
        error.what = InstallEvent.ERROR.step();
        error.setData(args);

        // Sent without delay, so it runs after messages already due but before delayed ones.
        mHandler.sendMessage(error);
    }

    /**
     * Utility method for clearing the queue.
     */
    private void handleClearMessages() {
        // Removes messages by what for every step 0 to 5, including the 2 s and 30 s delayed ones.
        for (InstallEvent event : InstallEvent.values()) {
            mHandler.removeMessages(event.step());
        }
    }

    /**
     * Helper for creating all of the necessary views for each view state.
     */
    protected class AppInstallViewFactory {

        /**
         * Name fields are cached once non-empty; an empty value is looked up again on the next
         * call.
         */
        private String mAppName = null;
        private String mDeviceName;
        private Drawable mAppIcon = null;
        private Drawable mMobileAppIcon = null;
        private LayoutInflater mInflater;
        private View mLayout;

        /**
         * Uses the Activity passed from onCreateView to get its inflater.
         */
        public AppInstallViewFactory(Context context) {
            //noinspection ResourceType
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        public View getView(@AppInstallView int view) {
            // Each call inflates a new layout; mLayout only holds the most recent one. A code
            // outside the IntDef throws.
            switch (view) {
                case PROMPT_VIEW:
                    mLayout = createPromptView();
                    break;
                case LAUNCHING_VIEW:
                    mLayout = createLaunchingView();
                    break;
                case CONFIRMING_VIEW:
                    mLayout = createConfirmingView();
                    break;
                case WAITING_VIEW:
                    mLayout = createWaitingView();
                    break;
                case SUCCESS_VIEW:
                    mLayout = createSuccessView();
                    break;
                default:
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }
            return mLayout;
        }

        @NonNull
        private View createPromptView() {
            // The container is passed for layout parameters only; showInstallView adds the view.
            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_prompt_install, mViewContainer, false);

            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(getString(R.string.vzb_install_app_prompt_header), getDeviceName()));

            BelsarioTVBundle installPromptTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
            installPromptTelevision.setTelevisionIcon(getAppIcon());
            installPromptTelevision.setPhoneIcon(getMobileAppIcon());

            TextView installPromptFooter = layout.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
            installPromptFooter.setText(String.format(getString(R.string.vzb_install_app_prompt_footer), getAppName(), getDeviceName()));

            Button installButton = layout.findViewById(R.id.vzb_appInstallPrompt_installButton);
            // The tap only posts LAUNCHING_APP_STORE; the handler's forward-only check decides
            // whether the store is opened.
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInstallButtonClicked();
                }
            });

            return layout;
        }

        @NonNull
        private View createLaunchingView() {
            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_launching_store, mViewContainer, false);

            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(getString(R.string.vzb_install_app_launching), getDeviceName()));

            BelsarioTelevisionView launchStoreTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
            launchStoreTelevision.showAppStoreOverlay(getAppIcon());

            return layout;
        }

        @NonNull
        private View createConfirmingView() {
            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_confirming, mViewContainer, false);

            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(getString(R.string.vzb_install_app_confirm_install), getDeviceName(), getAppName()));

            // Shows the instruction group for the device type; other types show neither group. The
            // selected device must be non-null here.
            switch(getSelectedDevice().getDeviceType()) {
                case FIRETV:
                    View fireTVConfirmAppInstallView = layout.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup);
                    fireTVConfirmAppInstallView.setVisibility(View.VISIBLE);
                    break;
                case SAMSUNGTV_SMART:
                case SAMSUNGTV_TIZEN:
                    View samsungConfirmAppInstallView = layout.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup);
                    samsungConfirmAppInstallView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Refresh re-sends the store launch and does not change the install step.
            Button appStoreRefreshButton = layout.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
            appStoreRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefreshOnScreenAppPage();
                }
            });

            return layout;
        }

        @NonNull
        private View createWaitingView() {
            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_waiting, mViewContainer, false);

            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(getString(R.string.vzb_install_app_waiting), getDeviceName()));

            BelsarioTelevisionView waitingInstallTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
            waitingInstallTelevision.showAppStoreOverlay(getAppIcon());

            // Same device-type choice as the confirming view, using the waiting view's groups.
            switch (getSelectedDevice().getDeviceType()) {
                case FIRETV:
                    View fireTVWaitingForAppInstallView = layout.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup);
                    fireTVWaitingForAppInstallView.setVisibility(View.VISIBLE);
                    break;
                case SAMSUNGTV_SMART:
                case SAMSUNGTV_TIZEN:
                    View samsungWaitingForAppInstallView = layout.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup);
                    samsungWaitingForAppInstallView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            return layout;
        }

        @NonNull
        private View createSuccessView() {
            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_success, mViewContainer, false);

            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(getString(R.string.vzb_install_app_successful), getAppName(), getDeviceName()));

            BelsarioTelevisionView installSuccessTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
            installSuccessTelevision.setTelevisionIcon(getAppIcon());

            return layout;
        }

        private String getAppName() {
            // Reads the app name from the device type's config. Any exception, including a missing
            // device or config, is logged and leaves "", which is retried on the next call.
            if (null == mAppName || mAppName.isEmpty()) {
                try {
                    mAppName = ConfigManager.getInstance().getScreenDeviceConfig(getSelectedDevice().getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                    mAppName = "";
                }
            }
            return mAppName;
        }

        private String getDeviceName() {
            if (null == mDeviceName || mDeviceName.isEmpty()) {
                // Not guarded against errors; an empty result is looked up again next time.
                mDeviceName = getSelectedDevice().getDeviceType().getDeviceName();
            }
            return mDeviceName;
        }

        /**
         * Cached once non-null; if neither source resolves a drawable, it is resolved again on the
         * next call.
         */
        private Drawable getAppIcon() {
            if (null == mAppIcon) {
                // The name "Belsario" (any case) uses the built-in icon. Every other name, including
                // an empty one, uses the theme's vzb_appIcon.
                mAppIcon = (!getAppName().isEmpty() && getAppName().equalsIgnoreCase("Belsario"))
                        ? ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_vga)
                        : UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
            }
            return mAppIcon;
        }

        private Drawable getMobileAppIcon() {
            if (null == mMobileAppIcon) {
                // Always the theme attribute, whatever the app name, unlike getAppIcon.
                mMobileAppIcon = UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
            }
            return mMobileAppIcon;
        }
    }

    /**
     * Replaces the current content with the view for the specified view state.
     * @param view view state to prep
     */
    private void showInstallView(@AppInstallView int view) {
        // Clears the previous step's view first, so the holder has a single child.
        mViewContainer.removeAllViews();

        // A new view each time, built from the factory's cached names and icons.
        mViewLayout = mViewFactory.getView(view);

        mViewContainer.addView(mViewLayout);
    }
    
    /**
     * Show Install Prompt Screen
     */
    private void showAppInstallPromptView() {
        showInstallView(PROMPT_VIEW);
    }

    /**
     * Show Launching Store Screen
     */
    private void showAppLaunchingOnScreenView() {
        showInstallView(LAUNCHING_VIEW);
    }

    /**
     * Show App Store Install Confirm Screen
     */
    private void showConfirmAppInstallView() {
        showInstallView(CONFIRMING_VIEW);
    }

    /**
     * Show Waiting for App Install Screen
     */
    private void showWaitingForAppToInstallView() {
        showInstallView(WAITING_VIEW);
    }

    /**
     * Show Install Confirm Screen
     */
    private void showAppInstallSuccessView() {
        showInstallView(SUCCESS_VIEW);
    }

    /**
     * Launch Platform App Store Screen
     */
    private void onInstallButtonClicked() {
        // A second tap also posts step 1, but the handler drops it because 1 is not greater than
        // the current step of 1.
        handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    /**
     * Reloads App Landing Page
     */
    private void onRefreshOnScreenAppPage() {
        // Only the store page is re-sent; the install step is unchanged.
        doRefreshOnScreenAppPage();
    }

    /**
     * API for launching the platform app store.
     */
    private void doLaunchAppStore() {
        // No null check; the handler confirmed a selected device exists just before calling this.
        IInstallController installController = getSelectedDevice().mDeviceController;
        installController.launchAppStore(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    Logger.v(LOG_TAG, "Launch app store onSuccess");
                    // Waits 2000 ms before the confirming step.
                    handleInstallEvent(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
                } else {
                    Logger.w(LOG_TAG, "Launch app store onSuccess = false");
                    // A false result is treated the same as onFailure: both post ERROR with
                    // "COMMAND_FAILED".
                    handleInstallError("COMMAND_FAILED");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Launch app store onFailure");
                handleInstallError("COMMAND_FAILED");
            }
        });
    }

    /**
     * API for confirming app install on platform.
     */
    private void doConfirmAppInstall() {
        // Reached only when handleConfirmAppInstall found that the device controller can confirm
        // installs.
        IInstallController installController = getSelectedDevice().mDeviceController;
        installController.confirmAppInstall(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    // Posted immediately, without the 30 s delay the manual path uses.
                    handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
                } else {
                    Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                    handleInstallError("COMMAND_FAILED");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                handleInstallError("COMMAND_FAILED");
            }

        });
    }

    /**
     * API for polling app install confirmation.
     */
    private void doPollForAppInstall() {
        IInstallController installController = getSelectedDevice().mDeviceController;
        installController.pollAppInstalled(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isInstalled) {
                // Installed leads to INSTALL_SUCCESSFUL. Not installed and onFailure both post
                // ERROR with "EXCEEDED_TIMEOUT".
                if (isInstalled) {
                    Logger.v(LOG_TAG, "App install polling success!");
                    handleInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
                } else {
                    Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                    handleInstallError("EXCEEDED_TIMEOUT");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                handleInstallError("EXCEEDED_TIMEOUT");
            }
        });
    }

    /**
     * API for launching and connecting the app.
     */
    private void doLaunchAppAndConnect() {
        // With no controller, the completion is not reported anywhere.
        AppInstallCardContract.Controller controller = getCardController();

        if (null != controller) {
            // Reports success together with the device the app was installed on.
            controller.installationDidComplete(true, getSelectedDevice());
        }
    }

    /**
     * API for refreshing app page for platforms that did not support app install confirmation
     */
    private void doRefreshOnScreenAppPage() {
        Logger.v(LOG_TAG, "Refreshing on screen app page...");
        // Reuses launchAppStore to reload the store page. Success only logs; failure shows an
        // error but leaves the install step unchanged.
        IInstallController installController = getSelectedDevice().mDeviceController;
        installController.launchAppStore(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                Logger.v(LOG_TAG, "Refreshed on screen app page!");
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Failed to refresh on screen app page!");
                showError("Failed to refresh app page. Please try again later");
            }
        });
    }

    /**
     * Called from the handler's ERROR case; the error code is passed on only when a card
     * controller exists.
     */
    private void doCancelAppInstallDueToError(String error) {
        Logger.w(LOG_TAG, "App install stopped due to error");

        AppInstallCardContract.Controller controller = getCardController();

        if (null != controller) {
            controller.installationDidFailWithError(error);
        }
    }
}
