/*
 * Drives a multi-step card that gets a companion app installed on the selected screen device, then
 * hands control back to the card controller. Each step is an InstallEvent whose step number is
 * posted as a Message.what to AppInstallHandler. The handler moves mCurrentState forward, swaps
 * the visible layout through AppInstallViewFactory, sends commands to the device's install
 * controller, and logs timed metrics through the shared Profiler. Command callbacks hold the
 * fragment weakly and post the next event, or ERROR, back through the handler. Stale, repeated or
 * backward messages are dropped, and onDestroy clears every pending step message.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Card fragment that carries out the install flow for the controller returned by
 * getCardController(). The fragment is retained across configuration changes so that pending
 * handler messages and device callbacks still reach the same instance.
 */
public class StyleableAppInstallCardFragment extends BaseFragment<AppInstallCardContract.Controller> implements AppInstallCardContract.View {

    //region Constants

    private static final String LOG_TAG = StyleableAppInstallCardFragment.class.getSimpleName();

    /**
     * Bundle key under which handleInstallError stores the failure code, for example
     * "COMMAND_FAILED" or "EXCEEDED_TIMEOUT". The ERROR branch of the handler reads it back to log
     * the failure and pass it to the controller.
     */
    private static final String ERROR_KEY = "ERROR_MSG";

    /**
     * Saved-state key holding mCurrentState.step(). onViewCreated reads it back, defaulting to 0,
     * which is PROMPT_APP_INSTALL.
     */
    private static final String CURRENT_STEP = "current_step";

    // For app confirm install
    private static final int CONFIRM_TO_WAITING_TIMEOUT = 30000;

    //endregion

    //region App install Views States
    @IntDef({PROMPT_VIEW,
            LAUNCHING_VIEW,
            CONFIRMING_VIEW,
            WAITING_VIEW,
            SUCCESS_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppInstallView {}

    /**
     * Layout selectors for AppInstallViewFactory.getView. They are a separate numbering from
     * InstallEvent steps. ERROR has no layout of its own, and any other int makes getView throw.
     */
    public static final int PROMPT_VIEW = 0;
    public static final int LAUNCHING_VIEW = 1;
    public static final int CONFIRMING_VIEW = 2;
    public static final int WAITING_VIEW = 3;
    public static final int SUCCESS_VIEW = 4;

    // Container where contents of all views are shown
    protected ViewGroup mViewContainer = null;
    // Currently presented view within the holder
    protected View mViewLayout;

    //endregion

    //region Vars
    protected InstallEvent mCurrentState = InstallEvent.PROMPT_APP_INSTALL;

    /**
     * Created in onCreateView from the current activity, so it is rebuilt whenever the view
     * hierarchy is rebuilt, and with it its cached name and icon.
     */
    protected AppInstallViewFactory mViewFactory;

    /**
     * Created once in onCreate. Because the fragment is retained, messages queued here survive a
     * rotation and are removed only in onDestroy.
     */
    protected AppInstallHandler mHandler;

    //endregion

    //region Profiling Vars

    protected static Profiler mProfiler;

    //endregion

    //region BaseFragment

    //-----------------------------------------------------
    // Fragment life cycle
    //-----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler is built before any view exists, because onViewCreated may post
        // LAUNCHING_APP_STORE right away.
        super.onCreate(savedInstanceState);

        mHandler = new AppInstallHandler(this);

        // mProfiler is static and is replaced on each onCreate, so the handler's static code and
        // every instance read the most recently created profiler.
        mProfiler = new Profiler();

        // Retain instance so that all callbacks
        // are live even after device rotation
        setRetainInstance(true);

        // Resetting sets the start time for getTimeSinceStart. Marking sets the base for
        // getTimeSinceMark, which each logged stage reports and then re-marks.
        mProfiler.reset();

        mProfiler.mark();
    }

    /**
     * Inflates the card shell and keeps its root container. Each step's layout is later swapped
     * into this container by showInstallView.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vzb_fragment_styleable_app_install, container, false);

        // Every layout the factory inflates uses this container as its parent for layout params,
        // and showInstallView empties and refills it. It must be set before any show* call.
        mViewContainer = view.findViewById(R.id.vzb_appInstall_rootView);

        mViewFactory = new AppInstallViewFactory(getActivity(), this);

        return view;
    }

    /**
     * Picks the starting step and shows its view. Saved state wins. Otherwise the controller's
     * initial stage is used, and with neither the flow starts at step 0.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int currentStep = 0;
        if (null != savedInstanceState) {
            // A step outside 0..5 makes getEventAtStep below throw NoSuchElementException.
            currentStep = savedInstanceState.getInt(CURRENT_STEP, 0);
        }

        // mCurrentState takes the restored step, or 0 on a fresh start. It is not set to nextStep
        // here. Only the LAUNCHING_APP_STORE case goes through the handler, which advances it.
        // Example: fresh start, controller stage 1, state 0; the posted event 1 is ahead of 0, so
        // the handler accepts it.
        mCurrentState = InstallEvent.getEventAtStep(currentStep);

        int nextStep = currentStep;
        AppInstallCardContract.Controller cardController = getCardController();
        // The saved-state check comes first, so after a restore the controller's initial stage is
        // ignored even when a controller exists.
        if (null == savedInstanceState && null != cardController) {
            // With no saved state, the controller's initial stage is used when a controller is
            // present.
            nextStep = getCardController().getInitialInstallStage();
        }

        InstallEvent nextState = InstallEvent.getEventAtStep(nextStep);

        // Every case except LAUNCHING_APP_STORE only swaps the layout. No device command is sent,
        // no polling starts, and mCurrentState keeps the value set above. ERROR dismisses the
        // card.
        switch (nextState) {
            case PROMPT_APP_INSTALL:
                // Launch first phase of installation with initial prompt
                showAppInstallPromptView();
                // The first stage is logged with zero durations, because no earlier mark precedes
                // the prompt.
                MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0, 0);
                break;
            case LAUNCHING_APP_STORE:
                handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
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
            case ERROR:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Because the instance is retained, this runs only when the card is finally removed, not on
     * rotation. An install still at step 3 or lower is then recorded as cancelled.
     */
    @Override
    public void onDestroy() {

        // isOrPrecedes(WAITING) is true for steps 0 to 3, meaning prompt, launching, confirming
        // and waiting. INSTALL_SUCCESSFUL (4) and ERROR (5) log no cancellation.
        if  (mCurrentState.isOrPrecedes(InstallEvent.WAITING_FOR_APP_INSTALL)) {

            Logger.v(LOG_TAG, "Clearing selected device, current state = " + mCurrentState.toString());

            // The cancellation carries the stage reached, the time since the last mark, the time
            // since start, and the fixed reason tag "DISMISS_BUTTON".
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, mCurrentState.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "DISMISS_BUTTON");

            // Set profiler mark to current time for elapsed time measurement
            mProfiler.mark();
        }

        // Removing queued step messages here stops a delayed event, such as the 30 s
        // confirm-to-waiting timer, from firing into a destroyed fragment.
        handleClearMessages();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only the step number is saved. Cached names, icons and in-flight device commands are not
     * part of saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Remember the current view state
        outState.putInt(CURRENT_STEP, mCurrentState.step());
    }

    //endregion

    //region App Install Events

    enum InstallEvent {

        /**
         * Steps must stay unique and in flow order. getEventAtStep looks events up by step,
         * handler messages use the step as what, and isOrPrecedes compares steps, so reordering
         * the numbers changes which events the handler drops.
         */
        PROMPT_APP_INSTALL(0,MetricsEvent.APP_INSTALL_CARD_SHOWN),            // App not installed, initial call to action prompt
        LAUNCHING_APP_STORE(1,MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),          // App launching in app store
        CONFIRMING_APP_INSTALL(2,MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),         // App launched in app store, waiting for user action
        WAITING_FOR_APP_INSTALL(3,MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),       // In process of downloading + installing, polling until get app install response
        INSTALL_SUCCESSFUL(4,MetricsEvent.APP_INSTALL_COMPLETED),              // Got app install response, installing's complete!
        ERROR(5,MetricsEvent.APP_INSTALL_FAILURE);

        /**
         * Step value used for saved state, Message.what, and ordering comparisons.
         */
        private int step;
        private MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent event) {
            this.step = step;
            this.metricsEvent = event;
        }

        public int step() {
            return step;
        }
        public MetricsEvent metricsEvent() {
            return metricsEvent;
        }

        /**
         * Linear scan over the six values. For example, step 3 returns WAITING_FOR_APP_INSTALL.
         */
        public static InstallEvent getEventAtStep(int step) {
            for (InstallEvent e : values()) {
                if (e.step() == step) {
                    return e;
                }
            }

            // Any step with no matching event, for example 6 or -1, throws, whether it comes from
            // a Bundle or a Message.
            throw new NoSuchElementException("Event does not exist with step: " + step);
        }

        /**
         * Compares by step, not by ordinal. For example, CONFIRMING (2) isOrPrecedes WAITING (3)
         * is true, and ERROR (5) isOrPrecedes anything below 5 is false.
         */
        public boolean isOrPrecedes(InstallEvent other) {
            return step() <= other.step();
        }

        /**
         * Produces text such as "InstallEvent: ERROR, step: 5" for the log lines that print
         * events.
         */
        @Override
        public String toString() {
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }
    //endregion



    //region Handler
    private static class AppInstallHandler extends Handler {

        /**
         * Weak so that queued messages do not keep a discarded fragment alive. Every use goes
         * through getFragment() and may see null.
         */
        WeakReference<StyleableAppInstallCardFragment> mAppInstallFragment;

        public AppInstallHandler(StyleableAppInstallCardFragment fragment) {
            mAppInstallFragment = new WeakReference<>(fragment);
        }

        private StyleableAppInstallCardFragment getFragment() {
            return mAppInstallFragment.get();
        }

        /**
         * Runs on the thread of the looper the handler was created on. It turns a step number back
         * into an InstallEvent, drops stale events, records the new state, and then performs that
         * step's UI change, device command and metrics.
         */
        @Override
        public void handleMessage(Message msg) {
            // Message.what must be a valid step. An unknown value throws here, before any guard
            // runs.
            InstallEvent event = InstallEvent.getEventAtStep(msg.what);
            Logger.i(LOG_TAG, "Handling event: " + event.toString());

            // A message is dropped without changing state when the fragment has been collected,
            // has no activity, or has no selected device.
            if (null == getFragment() || null == getFragment().getActivity() || null == getFragment().getSelectedDevice()) {
                Logger.i(LOG_TAG, "Ignoring event because view detached:");
                return;
            }

            // NOTE: There might be cases where a new event message currentEventStep is scheduled because of say,
            // a time out in polling ... and before that a success event was consumed
            // leading to a situation where the time out events currentEventStep is no more necessary ...
            // If any case like this comes up, we should ignore THE TIME OUT event ...
            if (event.isOrPrecedes(getFragment().mCurrentState) || InstallEvent.INSTALL_SUCCESSFUL == getFragment().mCurrentState) {
                Logger.i(LOG_TAG, "Ignoring unnecessary event message: " + event.toString()+" currentEvent = "+getFragment().mCurrentState.toString());
                return;
            }

            // Kept before the state is overwritten, so the ERROR branch can report the stage where
            // the failure happened.
            InstallEvent previousEvent = getFragment().mCurrentState;
            // Update current state with handled event
            getFragment().mCurrentState = event;

            // mCurrentState is already set to the event before these actions run, so a callback
            // that posts the next step right away is compared against the new state.
            switch (event) {
                case LAUNCHING_APP_STORE:
                    // Launch app in app store
                    getFragment().showAppLaunchingOnScreenView();
                    getFragment().doLaunchAppStore();
                    // Each stage logs the time since the previous mark and since start, then
                    // re-marks, so the next stage's duration starts here.
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                case CONFIRMING_APP_INSTALL:
                    // Confirm install on screen if the device can, otherwise show the confirm view
                    getFragment().handleConfirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    getFragment().showWaitingForAppToInstallView();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                case INSTALL_SUCCESSFUL:
                    getFragment().showAppInstallSuccessView();
                    getFragment().doLaunchAppAndConnect();

                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                case ERROR:
                    // The message text replaces the "<screen_device_type>" token in the configured
                    // failure subtitle with the device type's name, or with an empty string when
                    // no device is selected.
                    DeviceInstance selectedDevice = getFragment().getSelectedDevice();
                    String deviceName = "";
                    if (null != selectedDevice) {
                        deviceName = selectedDevice.getDeviceType().getDeviceName();
                    }

                    UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                    UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                    // replace subtitle text with screen_device_type
                    HashMap<String,String> replaceErrorMessageMap = new HashMap<>();
                    replaceErrorMessageMap.put("<screen_device_type>", deviceName);
                    String errorMessage = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallFailureSubTitle(), replaceErrorMessageMap);

                    getFragment().showError(errorMessage);

                    // The code passed to handleInstallError, such as "COMMAND_FAILED", is logged
                    // as the failure cause and then forwarded to the controller's
                    // installationDidFailWithError.
                    String errorMsg = msg.getData().getString(ERROR_KEY);
                    MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, previousEvent.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(),
                            BelsarioError.newError(errorMsg, "Error installing app"));
                    getFragment().doCancelAppInstallDueToError(errorMsg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }
    //endregion

    //region Install logic

    private void handleConfirmAppInstall() {
        // Check if the screen device can confirm app install or not
        // If yes -> confirm install command prompt shows on screen -> go to poll for app install
        // If no -> show screen prompting user to install app on the screen (different display frame)
        DeviceInstance selectedDevice = getSelectedDevice();
        // Both the device and its controller must be present, otherwise the fallback confirm view
        // is used.
        boolean canConfirmAppInstall = null != selectedDevice && null != selectedDevice.mDeviceController &&
                selectedDevice.mDeviceController.canConfirmAppInstall();
        // In the device-confirm path, waiting begins when the confirm command reports success. In
        // the fallback path, CONFIRM_TO_WAITING_TIMEOUT (30000 ms) sets a timed move to the
        // waiting view. If polling reports success first, that delayed WAITING (3) is dropped
        // because SUCCESS is step 4.
        if (canConfirmAppInstall) {
            // If can confirm install on screen, send command to screen device to confirm app install
            doConfirmAppInstall();
        } else {
            // If cannot confirm install, show confirm app install view
            showConfirmAppInstallView();
            // Metrics are logged here only in the fallback path. In the device-confirm path, the
            // confirmation stage is not logged separately.
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
            mProfiler.mark();
            // Move to waiting for app install after a timeout
            handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
        }
        // After issuing confirm app install command or showing confirm view, start polling for app install
        doPollForAppInstall();
    }

    /**
     * Posts the event's step for immediate handling on the handler's looper, so the state change
     * always runs through handleMessage's ordering checks.
     */
    private void handleInstallEvent(InstallEvent event) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }
        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString());
        mHandler.sendEmptyMessage(event.step());
    }

    /**
     * Same as the immediate form, but delayed by delay milliseconds. Callers use 2000 after
     * launching the store and 30000 before moving to waiting.
     */
    private void handleInstallEvent(InstallEvent event, int delay) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }
        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + delay);
        mHandler.sendEmptyMessageDelayed(event.step(), delay);
    }

    /**
     * Carries a failure code in the message's data bundle under ERROR_KEY and posts step 5. Once
     * it is handled, no further event is accepted.
     */
    private void handleInstallError(String errorMessage) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());
            return;
        }
        Bundle args = new Bundle();
        args.putString(ERROR_KEY, errorMessage);
        Message errorMsg = new Message();
        errorMsg.what = InstallEvent.ERROR.step();
        errorMsg.setData(args);
        mHandler.sendMessage(errorMsg);
    }

    private void handleClearMessages() {
        // Clear all install events to prevent installation step from changing upon state restoration
        for (InstallEvent e: InstallEvent.values()) {
            // Removes messages by what for each of the six steps, covering both immediate and
            // delayed messages, including ERROR messages that carry data.
            mHandler.removeMessages(e.step());
        }
    }
    //endregion

    //region AppInstallViewFactory Class
    protected static class AppInstallViewFactory {

        /**
         * Weak so that the factory and the click listeners it installs do not keep the fragment
         * alive. Each create method returns null when the fragment is gone.
         */
        private WeakReference<StyleableAppInstallCardFragment> mFragmentWeakReference;

        private LayoutInflater mInflater;

        /**
         * Lazily filled caches. An empty name or a null icon means "not resolved yet", so lookup
         * is tried again on the next call until it succeeds.
         */
        private String mDeviceName = "";
        private String mAppName = "";
        private Drawable mAppIcon = null;
        private Drawable mMobileAppIcon = null;

        /**
         * Holds the most recently built layout. getView overwrites it on every call and returns
         * it, including when it is null.
         */
        private View mLayout;

        /**
         * Takes the inflater from the given context's system service. With a null activity, this
         * call fails with a NullPointerException.
         */
        AppInstallViewFactory(Context context, StyleableAppInstallCardFragment fragment) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Returns a newly inflated layout on every call. Nothing is reused between steps.
         */
        @Nullable
        View getView(@AppInstallView int view) {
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
                    // Reached for any int other than the five view constants.
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }
            return mLayout;
        }

        /**
         * Builds the first step: the title and footer with the device name filled in, the TV and
         * phone icons, and an install button whose click starts the launching step.
         */
        @Nullable
        private View createPromptView() {
            View layout = null;
            final StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();

            if (null != fragment) {
                // Inflated with the container as parent but not attached (attachToRoot is false).
                // showInstallView attaches it after clearing the previous step's view.
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_prompt_install_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);

                // Replace text in card title
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String,String> replaceTitleMap = new HashMap<>();
                // Every "<screen_device_type>" token in the configured prompt title is replaced by
                // the cached device name. If no device is selected, the token becomes an empty
                // string.
                replaceTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String promptTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallPromptTitle(), replaceTitleMap);
                headerTextView.setText(promptTitle);

                StyleableBelsarioTVBundle installPromptTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                installPromptTelevision.setTelevisionIcon(getAppIcon(fragment));
                installPromptTelevision.setPhoneIcon(getMobileAppIcon(fragment));

                TextView installPromptFooter = layout.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
                // replace subtitle text with screen_device_type
                HashMap<String,String> replaceSubtitleMap = new HashMap<>();
                replaceSubtitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String promptSubTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallPromptSubTitle(), replaceSubtitleMap);
                installPromptFooter.setText(promptSubTitle);

                // Configure proceed install button
                Button installButton = layout.findViewById(R.id.vzb_appInstallPrompt_installButton);
                installButton.setText(uiConfigManager.getCardAppInstallPromptConfirmActionLabel());
                installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the fragment strongly for as long as this view
                        // lives. The click posts LAUNCHING_APP_STORE, which the handler ignores
                        // unless the current state is before step 1.
                        fragment.onInstallButtonClicked();
                    }
                });
            }
            return layout;
        }

        /**
         * Shows the app-store-opening step: a title with the device name, and the app icon drawn
         * over the TV image.
         */
        @Nullable
        private View createLaunchingView()
        {
            View layout = null;
            final StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();

            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_launching_store_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);

                // Replace text in card title
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String,String> replaceLaunchTitleMap = new HashMap<>();
                replaceLaunchTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String launchTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallLaunchAppStoreTitle(), replaceLaunchTitleMap);
                headerTextView.setText(launchTitle);

                StyleableBelsarioTelevisionView launchStoreTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                launchStoreTelevision.showAppStoreOverlay(getAppIcon(fragment));
            }
            return layout;
        }

        /**
         * Shows the confirm step: a title with the device name, and a device-type-specific
         * instruction group that is made visible for the listed types and left hidden for all
         * others.
         */
        @Nullable
        private View createConfirmingView() {
            View layout = null;
            final StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();

            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_confirming, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);

                // Replace text in card title
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String,String> replaceTitleMap = new HashMap<>();
                replaceTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String confirm_title = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallConfirmationTitle(), replaceTitleMap);

                headerTextView.setText(confirm_title);

                // With no selected device, no device-specific group is shown, and only the title
                // and refresh button remain.
                DeviceInstance selectedDevice = fragment.getSelectedDevice();
                if (null != selectedDevice) {
                    switch (selectedDevice.getDeviceType()) {
                        case FIRETV:
                            // Show Fire TV specific confirm app install view
                            View fireTVConfirmAppInstallView = layout.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup);
                            fireTVConfirmAppInstallView.setVisibility(View.VISIBLE);
                            break;

                        case SAMSUNGTV_SMART:
                        case SAMSUNGTV_TIZEN:
                            // Show Samsung TV specific confirm app install view
                            View samsungConfirmAppInstallView = layout.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup);
                            samsungConfirmAppInstallView.setVisibility(View.VISIBLE);
                            break;

                        default:
                            // Do nothing for now
                    }
                }

                // The refresh button sends the launch-store command again and does not change the
                // flow state.
                Button appStoreRefreshButton = layout.findViewById(R.id.vzb_appInstallConfirming_refreshButton);

                appStoreRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onRefreshOnScreenAppPage();
                    }
                });
            }

            return layout;
        }

        /**
         * Shows the waiting step: a title with the device name, the app-store overlay,
         * device-type-specific groups, and, for one device type, a footer with "not started" text
         * and a retry action.
         */
        @Nullable
        private View createWaitingView() {
            View layout = null;
            final StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();

            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_waiting_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);

                // Replace text in card title
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String,String> replaceTitleMap = new HashMap<>();
                replaceTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String waiting_title = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingTitle(), replaceTitleMap);

                headerTextView.setText(waiting_title);

                StyleableBelsarioTelevisionView waitingInstallTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                waitingInstallTelevision.showAppStoreOverlay(getAppIcon(fragment));

                // The same substitution map as the title is reused for the footer text and the
                // retry label below.
                DeviceInstance selectedDevice = fragment.getSelectedDevice();
                if (null != selectedDevice) {
                    switch (selectedDevice.getDeviceType()) {
                        case FIRETV:
                            // Show Fire TV specific waiting for app install view
                            View fireTVWaitingForAppInstallView = layout.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup);
                            fireTVWaitingForAppInstallView.setVisibility(View.VISIBLE);
                            break;

                        case SAMSUNGTV_SMART:
                        case SAMSUNGTV_TIZEN:
                            // Show Samsung TV specific waiting for app install view
                            View samsungWaitingForAppInstallView = layout.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup);
                            samsungWaitingForAppInstallView.setVisibility(View.VISIBLE);
                            break;

                        default:
                            // Do nothing for now
                    }
                }

                // The footer stays hidden for every other device type, and when no device is
                // selected.
                if (null != selectedDevice && selectedDevice.getDeviceType().equals(DeviceType.LG_WEBOS))
                {

                    TextView installNotStartedTextView = layout.findViewById(R.id.vzb_appInstallWaiting_installNotStartedLabel);
                    String installNotStartedText = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingInstallNotStartedText(), replaceTitleMap);
                    installNotStartedTextView.setText(installNotStartedText);

                    Button appInstallWaitingRetryButton = layout.findViewById(R.id.vzb_appInstallWaiting_retryButton);
                    String label = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingRetryActionLabel(), replaceTitleMap);
                    appInstallWaitingRetryButton.setText(label);

                    appInstallWaitingRetryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry button resends the confirm command to the device and does
                            // not change mCurrentState.
                            fragment.onReconfirmScreenAppInstall();
                        }
                    });

                    View appInstallWaitingFooter = layout.findViewById(R.id.vzb_appInstallWaiting_footer);
                    appInstallWaitingFooter.setVisibility(View.VISIBLE);
                }
            }

            return layout;
        }

        /**
         * Shows the final step: a title with the device name, and the app icon on the TV image.
         */
        @Nullable
        private View createSuccessView() {
            View layout = null;
            final StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();

            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_success_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);

                // Replace text in card title
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String,String> replaceTitleMap = new HashMap<>();
                replaceTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String success_title = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallSuccessTitle(), replaceTitleMap);

                headerTextView.setText(success_title);

                StyleableBelsarioTelevisionView installSuccessTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                installSuccessTelevision.setTelevisionIcon(getAppIcon(fragment));
            }

            return layout;
        }

        /**
         * Looks up the app name from the screen device config keyed by the device type's config
         * name. The result is cached once it is non-empty.
         */
        private String getAppName(StyleableAppInstallCardFragment fragment) {
            DeviceInstance selectedDevice = fragment.getSelectedDevice();
            if (TextUtils.isEmpty(mAppName) && null != selectedDevice) {
                try {
                    mAppName = ConfigManager.getInstance().getScreenDeviceConfig(selectedDevice.getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                    mAppName = "";
                }
            }
            return mAppName;
        }

        /**
         * Cached on the first non-empty result. With no selected device, it returns an empty
         * string and tries again next time.
         */
        private String getDeviceName(StyleableAppInstallCardFragment fragment) {
            DeviceInstance selectedDevice = fragment.getSelectedDevice();
            if (TextUtils.isEmpty(mDeviceName) && null != selectedDevice) {
                mDeviceName = selectedDevice.getDeviceType().getDeviceName();
            }
            return mDeviceName;
        }

        /**
         * Resolved once and then reused. While the activity is null, it stays null and is retried
         * on the next call.
         */
        private Drawable getAppIcon(StyleableAppInstallCardFragment fragment) {
            if (null == mAppIcon) {
                Activity activity = fragment.getActivity();
                if (null != activity) {
                    String appName = getAppName(fragment);
                    // An app name equal to "Belsario" in any case selects the built-in icon. Any
                    // other name, or an empty one, uses the theme's vzb_appIcon.
                    mAppIcon = !appName.isEmpty() && appName.equalsIgnoreCase("Belsario")
                            ? ContextCompat.getDrawable(activity, R.drawable.vzb_ic_vga)
                            : UiUtils.resolveDrawableFromAttr(activity, R.attr.vzb_appIcon);
                }
            }
            return mAppIcon;
        }

        /**
         * Resolved from the theme attribute on the fragment's activity on the first call, and
         * cached only when the result is non-null.
         */
        private Drawable getMobileAppIcon(StyleableAppInstallCardFragment fragment) {
            if (null == mMobileAppIcon) {
                mMobileAppIcon = UiUtils.resolveDrawableFromAttr(fragment.getActivity(), R.attr.vzb_appIcon);
            }
            return mMobileAppIcon;
        }
    }
//endregion


    private void showInstallView(@AppInstallView int view) {
        // The container is emptied before the factory is asked for the new layout. If the factory
        // returns null, the card is left empty and mViewLayout still refers to the removed view.
        mViewContainer.removeAllViews();
        View newView = mViewFactory.getView(view);
        if (null != newView) {
            mViewLayout = newView;
            mViewContainer.addView(mViewLayout);
        }
    }

    private void showAppInstallPromptView() {
        showInstallView(PROMPT_VIEW);
    }

    private void showAppLaunchingOnScreenView() {
        showInstallView(LAUNCHING_VIEW);
    }

    private void showConfirmAppInstallView() {
        showInstallView(CONFIRMING_VIEW);
    }

    private void showWaitingForAppToInstallView() {
        showInstallView(WAITING_VIEW);
    }

    private void showAppInstallSuccessView() {
        showInstallView(SUCCESS_VIEW);
    }

    // Other button click and callback handle methods
    private void onInstallButtonClicked() {
        // Goes through the handler, so a repeated tap after the flow has moved past step 0 is
        // dropped as a backward or equal event.
        handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    private void onRefreshOnScreenAppPage() {
        doRefreshOnScreenAppPage();
    }

    private void onReconfirmScreenAppInstall() {
        doReconfirmScreenAppInstall();
    }

//endregion

    //region Install Command Execution
    // Helper methods to execute install commands on the screen device

    private void doLaunchAppStore() {
        // Each do* command helper needs both a selected device and its install controller. If
        // either is missing, the call does nothing and no callback runs, so the flow stays on its
        // current step.
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController)
        {
            IInstallController controller = selectedDevice.mDeviceController;
            controller.launchAppStore(new LaunchAppStoreCommandCallback(this));
        }
    }

    /**
     * The reply arrives in ConfirmAppInstallCommandCallback, which moves to WAITING on true and to
     * ERROR otherwise.
     */
    private void doConfirmAppInstall() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController)
        {
            IInstallController controller = selectedDevice.mDeviceController;
            controller.confirmAppInstall(new ConfirmAppInstallCommandCallback(this));
        }
    }

    /**
     * A single poll command. Its callback, not this method, decides between INSTALL_SUCCESSFUL and
     * ERROR with code "EXCEEDED_TIMEOUT".
     */
    private void doPollForAppInstall() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController)
        {
            IInstallController controller = selectedDevice.mDeviceController;
            controller.pollAppInstalled(new PollAppInstallCommandCallback(this));
        }
    }

    /**
     * Runs when the handler accepts INSTALL_SUCCESSFUL. It reports completion with true and the
     * selected device, and does nothing when there is no card controller.
     */
    private void doLaunchAppAndConnect()
    {
        AppInstallCardContract.Controller controller = getCardController();
        if (null != controller)
        {
            controller.installationDidComplete(true, getSelectedDevice());
        }
    }

    /**
     * Reuses the launch-store command on the device. Its callback only logs on success and shows
     * an error message on failure, with no state change.
     */
    private void doRefreshOnScreenAppPage()
    {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController) {
            Logger.v(LOG_TAG, "Refreshing on screen app page...");
            selectedDevice.mDeviceController.launchAppStore(new RefreshAppStoreCommandCallback(this));
        }
    }

    private void doReconfirmScreenAppInstall()
    {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController) {
            Logger.v(LOG_TAG, "Reconfirming screen app install ...");
            // The anonymous callback only logs. The result of a retry never moves the flow forward
            // or into ERROR; waiting still depends on polling.
            selectedDevice.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    Logger.v(LOG_TAG, "Reconfirm screen app install success");
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.v(LOG_TAG, "Reconfirm screen app install failure");
                }
            });
        }
    }

    /**
     * Called from the handler's ERROR branch after the error text is shown. It forwards the
     * failure code to the card controller, if there is one.
     */
    private void doCancelAppInstallDueToError(String error) {
        Logger.w(LOG_TAG, "App install stopped due to error");
        AppInstallCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.installationDidFailWithError(error);
        }
    }

//endregion

    //region Command Callback Injected Static Class

    private static class CommandCallback implements ICommandCallback<Boolean> {

        /**
         * Weak so that a device command that stays in flight does not keep the fragment alive.
         * Subclasses check for null before acting.
         */
        final WeakReference<StyleableAppInstallCardFragment> fragmentWeakReference;

        /**
         * Base for the command callbacks. Its methods do nothing, so a subclass that does not
         * override a method ignores that outcome.
         */
        private CommandCallback(StyleableAppInstallCardFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(Boolean obj) {

        }

        @Override
        public void onFailure(BelsarioError error) {

        }
    }

    /**
     * Handles the launch-store result: true schedules the confirming step after 2000 ms, while
     * false or a failure raises ERROR with "COMMAND_FAILED".
     */
    private static class LaunchAppStoreCommandCallback extends CommandCallback {

        private LaunchAppStoreCommandCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        /**
         * success is unboxed by the if below, so a null Boolean would throw a NullPointerException
         * here.
         */
        @Override
        public final void onSuccess(Boolean success) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();

            if (null != fragment) {
                if (success) {
                    Logger.v(LOG_TAG, "Launch app store onSuccess");
                    // Command sent to launch app store successfully, go to confirm install on device ...
                    fragment.handleInstallEvent(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
                }
                else
                {
                    Logger.w(LOG_TAG, "Launch app store onSuccess = false");
                    // A reply of false is treated the same as onFailure, so both lead to the ERROR
                    // step.
                    fragment.handleInstallError("COMMAND_FAILED");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();

            if (null != fragment) {
                Logger.w(LOG_TAG, "Launch app store onFailure");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }
    }

    /**
     * Used only by the confirm view's refresh button. A failure shows a fixed error message but
     * does not post ERROR, so the flow continues.
     */
    private static class RefreshAppStoreCommandCallback extends CommandCallback {

        private RefreshAppStoreCommandCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean success) {
            Logger.v(LOG_TAG, "Refreshed on screen app page!");
        }

        @Override
        public void onFailure(BelsarioError error) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();

            if (null != fragment) {
                Logger.v(LOG_TAG, "Failed to refresh on screen app page!");
                final String errorMessage = "Failed to refresh app page. Please try again later";
                fragment.showError(errorMessage);
            }
        }
    }

    /**
     * Handles the device-side confirm command: true posts WAITING immediately, while false or a
     * failure posts ERROR with "COMMAND_FAILED".
     */
    private static class ConfirmAppInstallCommandCallback extends CommandCallback {

        private ConfirmAppInstallCommandCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean success) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (null != fragment) {
                if (success) {
                    // Command sent to confirm app install
                    // Show waiting on screen view -> poll for app install
                    fragment.handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
                }
                else
                {
                    // Once this ERROR is handled, any later WAITING or success from polling is
                    // dropped, because every step is at or below 5.
                    Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                    fragment.handleInstallError("COMMAND_FAILED");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (null != fragment) {
                Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }
    }

    /**
     * Handles the single poll command: true posts INSTALL_SUCCESSFUL, while false or a failure
     * posts ERROR with "EXCEEDED_TIMEOUT".
     */
    private static class PollAppInstallCommandCallback extends CommandCallback {

        private PollAppInstallCommandCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean success) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (null != fragment) {
                if (success) {
                    Logger.v(LOG_TAG, "App install polling success!");
                    // App is installed on the screen, move to success
                    fragment.handleInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
                }
                else
                {
                    Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                    // Both a false reply and onFailure report the same code, so the controller
                    // cannot tell them apart.
                    fragment.handleInstallError("EXCEEDED_TIMEOUT");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {

            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (null != fragment) {
                Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                fragment.handleInstallError("EXCEEDED_TIMEOUT");
            }
        }
    }
    //endregion

}
