/*
 * Runs the screen-app install card as a forward-only, step-numbered state machine: prompt, launch
 * the TV app store, confirm, wait, then success or error. Button clicks and device-controller
 * callbacks never change the screen directly; they post the target step's number to a Handler,
 * which drops any step at or below the current one and only then swaps in that step's layout and
 * issues the next controller command. The static, weakly held callback classes turn each
 * controller result into the next posted step or into an error message, and the nested view
 * factory builds one fresh layout per step from config text with the device name filled in. The
 * current step is saved as an int and used to rebuild the matching view when the view is
 * recreated. A static profiler is marked after each logged stage, so each metric carries the time
 * since the previous stage and since the card was created.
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
import tv.belsario.ui.presentations.views.digitalRemotes.KeycodeSender;
import tv.belsario.ui.presentations.views.digitalRemotes.KeycodeSenderFactory;
import tv.belsario.ui.presentations.views.digitalRemotes.KeypadRemoteView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Showcases polling device to check if the receiver app is already installed.
 */
public class StyleableAppInstallCardFragmentV2
        extends BaseFragment<AppInstallCardContract.Controller>
        implements AppInstallCardContract.View {

    //Declarations
    protected ViewGroup mViewContainer;

    /**
     * The step layout most recently added to mViewContainer; showInstallView changes it only when
     * the factory returns a non-null view.
     */
    protected View mViewLayout;
    /**
     * The last step the handler accepted. It is the baseline every incoming event is compared
     * against, is written by handleMessage and onViewCreated, and is saved in onSaveInstanceState.
     */
    protected InstallEvent mCurrentState = InstallEvent.PROMPT_APP_INSTALL;

    /**
     * Recreated on each onCreateView, so its cached device name, app name and icons last only as
     * long as one view hierarchy.
     */
    protected AppInstallViewFactory mViewFactory;

    /**
     * All state changes go through this handler, so they run one at a time in the order their
     * messages are delivered; created once in onCreate.
     */
    protected AppInstallHandler mHandler;
    /**
     * Taken from the device selected at onCreate and passed to every keypad remote view this card
     * builds.
     */
    protected KeycodeSender mKeycodeSender;

    /**
     * Static, so every instance of the card shares it; each onCreate replaces it with a freshly
     * reset and marked profiler.
     */
    protected static Profiler mProfiler;

    private static final String LOG_TAG = StyleableAppInstallCardFragmentV2.class.getSimpleName();

    /**
     * Bundle key for the saved install step number.
     */
    private static final String CURRENT_STEP = "current_step";
    /**
     * Delay after the confirmation screen appears before WAITING_FOR_APP_INSTALL is posted; if
     * polling reports success sooner, the later WAITING event (step 3) arrives below
     * INSTALL_SUCCESSFUL (step 4) and is dropped.
     */
    private static final int CONFIRM_TO_WAITING_TIMEOUT = 30000; // ms
    /**
     * Bundle key that carries the failure reason from handleInstallError to the ERROR branch of
     * the handler.
     */
    private static final String ERROR_KEY = "ERROR_MSG";

    /**
     * Keys accepted by AppInstallViewFactory.getView; each one selects a layout builder.
     */
    private static final String REQUEST_PERMISSION_VIEW_NAME = "RequestPermission";
    private static final String LAUNCH_APP_STORE_VIEW_NAME = "LaunchAppStore";
    private static final String CONFIRM_INSTALL_VIEW_NAME = "ConfirmInstall";
    private static final String WAIT_FOR_INSTALL_VIEW_NAME = "WaitForInstall";
    private static final String CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME = "ConfirmInstallWithDigitalRemote";
    private static final String INSTALL_SUCCESSFUL_VIEW_NAME = "InstallSuccessful";

    /**
     * Marker for the view-name String parameters; it has no members and is discarded after
     * compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppInstallView {}

    //Static helper
    private static class AppInstallHandler extends Handler {

        /**
         * Weak, so a message still queued after the fragment is gone finds null and is ignored
         * instead of keeping the fragment alive. getFragment is read several times per message
         * rather than once, so each read relies on the reference still being set.
         */
        WeakReference<StyleableAppInstallCardFragmentV2> mAppInstallFragment;

        public AppInstallHandler(StyleableAppInstallCardFragmentV2 fragment) {
            this.mAppInstallFragment = new WeakReference<>(fragment);
        }

        private StyleableAppInstallCardFragmentV2 getFragment() {
            return mAppInstallFragment.get();
        }

        /**
         * Every message's what is an InstallEvent step number. A number outside 0..5 would make
         * getEventAtStep throw before the detached check runs.
         */
        @Override
        public void handleMessage(Message msg) {
            InstallEvent event = InstallEvent.getEventAtStep(msg.what);
            Logger.i(LOG_TAG, "Handling event: " + event.toString());

            if (null == getFragment() || null == getFragment().getActivity() || null == getFragment().getSelectedDevice()) {
                Logger.i(LOG_TAG, "Ignoring event because view detached:");
                return;
            }

            // The state only moves forward. Any event whose step is at or below the current one is
            // dropped. For example, while WAITING_FOR_APP_INSTALL (3) is current, a late
            // CONFIRMING_APP_INSTALL (2) or a second WAITING_FOR_APP_INSTALL is ignored. Once
            // INSTALL_SUCCESSFUL (4) or ERROR (5) is reached, nothing else is accepted.
            if (event.isOrPrecedes(getFragment().mCurrentState) || InstallEvent.INSTALL_SUCCESSFUL == getFragment().mCurrentState) {
                Logger.i(LOG_TAG, "Ignoring unnecessary event message: " + event.toString() + " currentEvent = " + getFragment().mCurrentState.toString());
                return;
            }

            // Kept so a failure can be reported against the stage that was active when it
            // happened, not against ERROR itself.
            StyleableAppInstallCardFragmentV2.InstallEvent previousEvent = getFragment().mCurrentState;
            // Set before the switch so that any event posted while a case runs is compared against
            // the new step.
            getFragment().mCurrentState = event; //Update after unnecessary events
            switch (event) {
                // Shows the store screen, then sends the launch command; its callback posts
                // CONFIRMING_APP_INSTALL two seconds later.
                case LAUNCHING_APP_STORE:
                    getFragment().showAppLaunchingOnScreenView();
                    getFragment().doLaunchAppStore();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                // handleConfirmAppInstall chooses the view and how WAITING_FOR_APP_INSTALL is
                // reached, based on the device type and controller.
                case CONFIRMING_APP_INSTALL:
                    getFragment().handleConfirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    getFragment().showWaitingForAppToInstallView();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                // Success both updates the view and hands the device back to the card controller
                // via installationDidComplete.
                case INSTALL_SUCCESSFUL:
                    getFragment().showAppInstallSuccessView();
                    getFragment().doLaunchAppAndConnect();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                case ERROR:
                    // The message text comes from the configured failure subtitle, with
                    // "<screen_device_type>" replaced by the device name, or by an empty string
                    // when no device is selected.
                    DeviceInstance selectedDevice = getFragment().getSelectedDevice();
                    String deviceName = "";
                    if (null != selectedDevice) {
                        deviceName = selectedDevice.getDeviceType().getDeviceName();
                    }

                    UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                    UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                    HashMap<String, String> replaceErrorMessageMap = new HashMap<>();
                    replaceErrorMessageMap.put("<screen_device_type>", deviceName);
                    String errorMessage = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallFailureSubTitle(), replaceErrorMessageMap);

                    getFragment().showError(errorMessage);
                    String errorMsg = msg.getData().getString(ERROR_KEY);
                    // The raw reason from the bundle, such as "COMMAND_FAILED" or
                    // "EXCEEDED_TIMEOUT", goes to metrics and to the card controller, while the
                    // user sees the configured text.
                    MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, previousEvent.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), BelsarioError.newError(errorMsg, "Error installing app"));
                    getFragment().doCancelAppInstallDueToError(errorMsg);
                    break;
                // PROMPT_APP_INSTALL lands here; its step 0 never exceeds the current step, so the
                // filter above always drops it first.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Base for the controller callbacks. It holds the fragment weakly, and its no-op methods are
     * the behaviour for any result a subclass does not override.
     */
    private static class CommandCallback implements ICommandCallback<Boolean> {

        final WeakReference<StyleableAppInstallCardFragmentV2> fragmentWeakReference;

        private CommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(Boolean success) { /* Override as needed */ }

        @Override
        public void onFailure(BelsarioError error) { /* Override as needed */ }
    }

    /**
     * Runs when CONFIRMING_APP_INSTALL is accepted. Roku, a controller that can confirm by itself,
     * and manual confirmation each take a separate path to WAITING_FOR_APP_INSTALL, and every path
     * starts install polling. Returns without doing anything when no device or controller is
     * selected.
     */
    private void handleConfirmAppInstall() {

        DeviceInstance selectedDevice = getSelectedDevice();
        if (null == selectedDevice || null == selectedDevice.mDeviceController) {
            Logger.w(LOG_TAG, "Confirming app install sanity failed with selectedDevice = " + selectedDevice);
            return;
        }

        Logger.v(LOG_TAG, "Confirming app install for the device with type = " + selectedDevice.getDeviceType());

        // For Roku, confirmAppInstall runs first and only a true result shows the keypad remote
        // screen, schedules the waiting step and starts polling; false or a failure posts ERROR
        // with "COMMAND_FAILED".
        if (selectedDevice.getDeviceType() == DeviceType.ROKU) {
           selectedDevice.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {

                public void onSuccess(Boolean success){
                    if(success){
                        Logger.v(LOG_TAG, "Confirming app install - sending 'select' command to Roku is successful - showing keypad for easy input");
                        showConfirmAppInstallWithDigitalRemoteView();
                        MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                        mProfiler.mark();
                        handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
                        doPollForAppInstall();
                    } else {
                        Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                        handleInstallError("COMMAND_FAILED");
                    }
                }

                public void onFailure(BelsarioError error){
                    Logger.w(LOG_TAG, "Confirming app install - failed sending 'select' command to Roku");
                    handleInstallError("COMMAND_FAILED");
                }
            });
            // Return here so the shared doPollForAppInstall call below is not made a second time;
            // on Roku, polling starts only after the confirm command succeeds.
            return;
        }


       // Either the controller confirms on the device and its callback posts
       // WAITING_FOR_APP_INSTALL at once, or the user confirms on the TV and the waiting step
       // follows after CONFIRM_TO_WAITING_TIMEOUT.
       boolean canConfirmAppInstall = selectedDevice.mDeviceController.canConfirmAppInstall();
        if (canConfirmAppInstall) {
            // the device controller confirms the app install itself
            doConfirmAppInstall();
        } else {
            // User must manually confirm app install
            showConfirmAppInstallView();
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
            mProfiler.mark();
            handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
        }
        // Polling starts right away in both non-Roku cases, in parallel with confirmation; its
        // result can reach INSTALL_SUCCESSFUL before the waiting step is posted.
        doPollForAppInstall();
    }

    /**
     * Result of the first store launch. True moves to CONFIRMING_APP_INSTALL after 2000 ms; false
     * or a failure posts ERROR with "COMMAND_FAILED". Does nothing if the fragment was collected.
     */
    private static class LaunchAppStoreCommandCallback extends CommandCallback {

        private LaunchAppStoreCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public final void onSuccess(Boolean success) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }

            if (success) {
                Logger.v(LOG_TAG, "Launch app store onSuccess");
                // The 2000 ms delay lets the store screen stay visible for two seconds before the
                // confirmation step replaces it.
                fragment.handleInstallEvent(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
            } else {
                Logger.w(LOG_TAG, "Launch app store onSuccess = false");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }
            Logger.w(LOG_TAG, "Launch app store onFailure");
            fragment.handleInstallError("COMMAND_FAILED");
        }
    }

    /**
     * Refreshes AppStore page and handles failure
     */
    private static class RefreshAppStoreCommandCallback extends CommandCallback {

        /**
         * Used by the refresh button on the confirmation screen. It reuses launchAppStore and
         * never posts a step, so the install state is left as it is; success is only logged and a
         * failure only shows an error message.
         */
        private RefreshAppStoreCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean success) {
            Logger.v(LOG_TAG, "Refreshed on screen app page!");
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }
            Logger.v(LOG_TAG, "Failed to refresh on screen app page!");
            fragment.showError("Failed to refresh app page. Please try again later");
        }
    }

    /**
     * Result of doConfirmAppInstall, used when the controller can confirm the install itself.
     */
    private static class ConfirmAppInstallCommandCallback extends CommandCallback {

        private ConfirmAppInstallCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean success) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }

            if (success) {
                // Posted with no delay because the confirmation has already happened on the
                // device.
                fragment.handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
            } else {
                Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }
            Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
            fragment.handleInstallError("COMMAND_FAILED");
        }
    }

    /**
     * Polling has only two outcomes here: a true result means installed, and a false result or any
     * failure is reported as "EXCEEDED_TIMEOUT".
     */
    private static class PollAppInstallCommandCallback extends CommandCallback {

        private PollAppInstallCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean success) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }

            if (success) {
                Logger.v(LOG_TAG, "App install polling success!");
                fragment.handleInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
            } else {
                Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                fragment.handleInstallError("EXCEEDED_TIMEOUT");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (null == fragment) {
                return;
            }
            Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
            fragment.handleInstallError("EXCEEDED_TIMEOUT");
        }
    }

    /**
     * Sets up state that must outlive view recreation: the handler, the keycode sender and the
     * shared profiler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the handler, its queued messages
        // and mCurrentState survive while only the views are rebuilt.
        setRetainInstance(true);
        mHandler = new AppInstallHandler(this);
        // Uses the device selected when the fragment is created; a later change of selection does
        // not update this sender.
        mKeycodeSender = KeycodeSenderFactory.getInstance(getSelectedDevice());
        // reset then mark makes the start time and the first interval both begin now, so the first
        // logged stage measures time since the card was created.
        mProfiler = new Profiler();
        mProfiler.reset();
        mProfiler.mark();
    }
    /**
     * Inflates the frame whose vzb_appInstall_rootView child holds one step layout at a time, and
     * makes a new factory bound to the current activity.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vzb_fragment_styleable_app_install, container, false);
        mViewContainer = view.findViewById(R.id.vzb_appInstall_rootView);
        mViewFactory = new AppInstallViewFactory(getActivity(), this);
        return view;
    }

    /**
     * Chooses which step to show when the view is built: the saved step if there is saved state,
     * or else the card controller's initial stage.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int currentStep = 0;
        if (null != savedInstanceState) {
            currentStep = savedInstanceState.getInt(CURRENT_STEP, 0);
        }

        // The baseline is the saved step, or PROMPT_APP_INSTALL (0) for a fresh card, and not the
        // controller's initial stage. With a fresh card and an initial stage of 1,
        // LAUNCHING_APP_STORE (1) is above 0 and so gets through the handler.
        mCurrentState = InstallEvent.getEventAtStep(currentStep);

        int nextStep = currentStep;
        if (null == savedInstanceState && null != getCardController()) {
            // With no saved state, the card controller's initial stage is used when a controller
            // exists. A stage outside 0..5 throws in getEventAtStep.
            nextStep = getCardController().getInitialInstallStage();
        }
        // With saved state nextStep equals the saved step; an out-of-range step throws
        // NoSuchElementException here.
        InstallEvent nextState = InstallEvent.getEventAtStep(nextStep);

        // Only LAUNCHING_APP_STORE goes through the handler and sends a command. The other cases
        // just show that step's view without sending anything to the device.
        switch (nextState) {
            case PROMPT_APP_INSTALL:
                showAppInstallPromptView();
				// The card-shown stage is logged with zero timings because nothing has been
				// measured yet.
				MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0,0);
				break;
            case LAUNCHING_APP_STORE:
                // Posting the event instead of calling the view method directly means the app
                // store launch command is sent as well.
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
            // A card restored in the error step is closed rather than shown again.
            case ERROR:
                dismiss();
                break;
        }
    }


    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // For example, a card dismissed while in CONFIRMING_APP_INSTALL logs APP_INSTALL_CANCELLED
        // against the confirmation stage; after INSTALL_SUCCESSFUL (4) or ERROR (5), nothing is
        // logged.
        if (mCurrentState.isOrPrecedes(InstallEvent.WAITING_FOR_APP_INSTALL)) { // Log a cancellation only while the installation hasn't completed
            Logger.v(LOG_TAG, "Clearing selected device, current state = " + mCurrentState.toString());
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, mCurrentState.metricsEvent(),
                    mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "DISMISS_BUTTON");
            mProfiler.mark();
        }
        // Removes queued and delayed steps, such as the 30-second waiting event, so none of them
        // reaches the handler after destruction.
        handleClearMessages();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the step number is saved; onViewCreated turns it back into an InstallEvent.
        super.onSaveInstanceState(outState);
        // Save the current install step
        outState.putInt(CURRENT_STEP, mCurrentState.step);
    }

    /*
     * UI
     */

    /**
     * This class manages the views in {@link StyleableAppInstallCardFragmentV2}.
     */
    protected static class AppInstallViewFactory {

        /**
         * Holds the last layout getView built; each call inflates a new one instead of reusing it.
         */
        private LayoutInflater mInflater;
        private View mLayout;

        private WeakReference<StyleableAppInstallCardFragmentV2> mFragmentWeakReference;
        /**
         * Empty string means not yet resolved, so a lookup that yields empty is tried again on the
         * next call.
         */
        private String mDeviceName = "";
        private String mAppName = "";
        /**
         * Null means not yet resolved; cached once an activity was available to resolve it.
         */
        private Drawable mAppIcon = null;
        private Drawable mMobileAppIcon = null;

        /**
         * Constructor
         *
         * @param context
         */
        AppInstallViewFactory(Context context, StyleableAppInstallCardFragmentV2 fragment) {
            // The inflater comes from the context given here, the activity at onCreateView time.
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Returns View based on a given InstallView name
         *
         * @param view AppInstallView string
         * @return View
         */
        @Nullable
        View getView(@AppInstallView String view) {

            // Each name builds a new, detached layout; showInstallView attaches it. A layout
            // builder returns null if the fragment was collected.
            switch (view) {
                case REQUEST_PERMISSION_VIEW_NAME:
                    mLayout = createPromptView();
                    break;
                case LAUNCH_APP_STORE_VIEW_NAME:
                    mLayout = createLaunchingView();
                    break;
                case CONFIRM_INSTALL_VIEW_NAME:
                    mLayout = createConfirmingView();
                    break;
                case WAIT_FOR_INSTALL_VIEW_NAME:
                    mLayout = createWaitingView();
                    break;
                case CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME:
                    mLayout = createConfirmingViewWithDigitalRemote();
                    break;
                case INSTALL_SUCCESSFUL_VIEW_NAME:
                    mLayout = createSuccessView();
                    break;
                default:
                    // Any name outside the six constants throws instead of returning null.
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }
            return mLayout;
        }

        /**
         * Prompt screen: the title and footer come from config with the device name filled in, the
         * TV shows the app icon and the phone the theme icon, and the install button starts the
         * flow.
         */
        @Nullable
        private View createPromptView() {
            View layout = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();

            if (null != fragment) {
                // Inflated with the container as parent for layout parameters but not attached,
                // since showInstallView adds it after clearing the container.
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_prompt_install_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);

                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String, String> replaceTitleMap = new HashMap<>();
                replaceTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String promptTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallPromptTitle(), replaceTitleMap);

                headerTextView.setText(promptTitle);

                StyleableBelsarioTVBundle installPromptTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                installPromptTelevision.setTelevisionIcon(getAppIcon(fragment));
                installPromptTelevision.setPhoneIcon(getMobileAppIcon(fragment));

                TextView installPromptFooter = layout.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
                HashMap<String, String> replaceSubtitleMap = new HashMap<>();
                replaceSubtitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String promptSubTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallPromptSubTitle(), replaceSubtitleMap);

                installPromptFooter.setText(promptSubTitle);
                Button installButton = layout.findViewById(R.id.vzb_appInstallPrompt_installButton);
                installButton.setText(uiConfigManager.getCardAppInstallPromptConfirmActionLabel());
                // The listener closes over the fragment directly, so the click calls
                // onInstallButtonClicked, which posts LAUNCHING_APP_STORE.
                installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.onInstallButtonClicked();
                    }
                });
            }
            return layout;
        }

        /**
         * Store-launch screen: configured title and an app store overlay that shows the app icon
         * on the TV picture.
         */
        @Nullable
        private View createLaunchingView() {
            View layout = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_launching_store_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());

                HashMap<String, String> replaceLaunchTitleMap = new HashMap<>();
                replaceLaunchTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String launchTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallLaunchAppStoreTitle(), replaceLaunchTitleMap);

                headerTextView.setText(launchTitle);
                StyleableBelsarioTelevisionView launchStoreTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                launchStoreTelevision.showAppStoreOverlay(getAppIcon(fragment));
            }
            return layout;
        }

        /**
         * Manual confirmation screen with a refresh button that opens the store page on the TV
         * again.
         */
        @Nullable
        private View createConfirmingView() {
            View layout = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_confirming, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String, String> confirmTitleMap = new HashMap<>();
                confirmTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String confirmTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallConfirmationTitle(), confirmTitleMap);

                headerTextView.setText(confirmTitle);

                // Only Fire TV and both Samsung types turn on a device-specific instruction group;
                // for any other type, or no device, these groups keep their visibility from the
                // layout.
                DeviceInstance selectedDevice = fragment.getSelectedDevice();
                if (null != selectedDevice) {
                    switch (selectedDevice.getDeviceType()) {
                        case FIRETV:
                            View fireTVConfirmAppInstallView = layout.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup);
                            fireTVConfirmAppInstallView.setVisibility(View.VISIBLE);
                            break;
                        case SAMSUNGTV_SMART:
                        case SAMSUNGTV_TIZEN:
                            View samsungConfirmAppInstallView = layout.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup);
                            samsungConfirmAppInstallView.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                Button appStoreRefreshButton = layout.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
                appStoreRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.onRefreshOnScreenAppPage();
                    }
                });
            }
            return layout;
        }

        /**
         * Roku confirmation screen: configured keypad title plus a keypad that sends key codes
         * through the fragment's sender.
         */
        @Nullable
        private View createConfirmingViewWithDigitalRemote() {

            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();

            if (null == fragment) {
                return null;
            }

            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_confirming_digital_remote_styleable, fragment.mViewContainer, false);

            UiConfigManager uiConfigManager = UiConfigManager.getInstance();
            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> confirmTitleMap = new HashMap<>();
            confirmTitleMap.put("<screen_device_type>", getDeviceName(fragment));
            String confirmTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallConfirmationKeypadTitle(), confirmTitleMap);

            headerTextView.setText(confirmTitle);

            KeypadRemoteView keypadRemoteView = layout.findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView);
            keypadRemoteView.setKeycodeSender(fragment.mKeycodeSender);
            return layout;
        }

        /**
         * Waiting screen with three variants: Roku gets a keypad remote in place of the TV
         * picture, LG webOS gets a footer with a retry button, and all other devices get the store
         * overlay plus a device-specific hint.
         */
        @Nullable
        private View createWaitingView() {

            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if(null == fragment) {
                return null;
            }

            // All views are looked up before branching so that each branch only sets visibility on
            // views it already has.
            View layout = mInflater.inflate(R.layout.vzb_layout_app_install_waiting_styleable, fragment.mViewContainer, false);
            KeypadRemoteView keypadRemoteView = layout.findViewById(R.id.vzb_appInstallWaiting_keypadRemoteView);
            View keypadRemoteViewContainer = layout.findViewById(R.id.vzb_appInstallWaiting_keypadRemoteView_container);
            StyleableBelsarioTelevisionView waitingInstallTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
            View fireTVWaitingForAppInstallView = layout.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup);
            View samsungWaitingForAppInstallView = layout.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup);

            View appInstallWaitingFooter = layout.findViewById(R.id.vzb_appInstallWaiting_footer);


            UiConfigManager uiConfigManager = UiConfigManager.getInstance();
            UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> waitingTitleMap = new HashMap<>();
            waitingTitleMap.put("<screen_device_type>", getDeviceName(fragment));
            String waitingTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingTitle(), waitingTitleMap);

            TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(waitingTitle);

            DeviceInstance selectedDevice = fragment.getSelectedDevice();

            // Roku hides the TV picture and all hint groups and shows the keypad, so the user can
            // keep driving the store on the TV.
            if (null != selectedDevice && DeviceType.ROKU == selectedDevice.getDeviceType()) {
                waitingInstallTelevision.setVisibility(View.GONE);
                fireTVWaitingForAppInstallView.setVisibility(View.GONE);
                samsungWaitingForAppInstallView.setVisibility(View.GONE);
                keypadRemoteView.setKeycodeSender(fragment.mKeycodeSender);
                keypadRemoteViewContainer.setVisibility(View.VISIBLE);
                appInstallWaitingFooter.setVisibility(View.GONE);
                return layout;
            } else if (null != selectedDevice && DeviceType.LG_WEBOS == selectedDevice.getDeviceType()) {
                waitingInstallTelevision.setVisibility(View.VISIBLE);
                waitingInstallTelevision.showAppStoreOverlay(getAppIcon(fragment));
                fireTVWaitingForAppInstallView.setVisibility(View.GONE);
                samsungWaitingForAppInstallView.setVisibility(View.GONE);
                TextView installNotStartedTextView = layout.findViewById(R.id.vzb_appInstallWaiting_installNotStartedLabel);

                String installNotStartedText = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingInstallNotStartedText(), waitingTitleMap);
                installNotStartedTextView.setText(installNotStartedText);

                Button appInstallWaitingRetryButton = layout.findViewById(R.id.vzb_appInstallWaiting_retryButton);
                String label = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingRetryActionLabel(), waitingTitleMap);
                appInstallWaitingRetryButton.setText(label);
                appInstallWaitingRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.onReconfirmScreenAppInstall();
                    }
                });
                appInstallWaitingFooter.setVisibility(View.VISIBLE);

                return layout;
            } else {
                // The keypad container is not touched in this branch, so whatever visibility the
                // layout gives it applies.
                waitingInstallTelevision.setVisibility(View.VISIBLE);
                waitingInstallTelevision.showAppStoreOverlay(getAppIcon(fragment));

                if (null != selectedDevice) {
                    switch (selectedDevice.getDeviceType()) {
                        case FIRETV:
                            fireTVWaitingForAppInstallView.setVisibility(View.VISIBLE);
                            break;
                        case SAMSUNGTV_SMART:
                        case SAMSUNGTV_TIZEN:
                            samsungWaitingForAppInstallView.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                appInstallWaitingFooter.setVisibility(View.GONE);

                return layout;
            }
        }

        /**
         * Success screen: configured title and the app icon on the TV picture.
         */
        @Nullable
        private View createSuccessView() {
            View layout = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if (null != fragment) {
                layout = mInflater.inflate(R.layout.vzb_layout_app_install_success_styleable, fragment.mViewContainer, false);

                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerTextView = layout.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher configTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                HashMap<String, String> successTitleMap = new HashMap<>();
                successTitleMap.put("<screen_device_type>", getDeviceName(fragment));
                String successTitle = configTextEnricher.enrichText(uiConfigManager.getCardAppInstallSuccessTitle(), successTitleMap);

                headerTextView.setText(successTitle);

                StyleableBelsarioTelevisionView installSuccessTelevision = layout.findViewById(R.id.vzb_appInstall_televisionView);
                installSuccessTelevision.setTelevisionIcon(getAppIcon(fragment));
            }
            return layout;
        }

        /**
         * Looks up the app name in the config entry for the selected device type's config name;
         * the result is cached only while it is non-empty.
         */
        private String getAppName(StyleableAppInstallCardFragmentV2 fragment) {
            DeviceInstance selectedDevice = fragment.getSelectedDevice();
            if (TextUtils.isEmpty(mAppName) && null != selectedDevice) {
                try {
                    mAppName = ConfigManager.getInstance().getScreenDeviceConfig(selectedDevice.getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Exception while fetching app name from config", e);
                    mAppName = "";
                }
            }
            return mAppName;
        }

        /**
         * The device type's display name, resolved once per factory; with no selected device it
         * stays empty and is looked up again next time.
         */
        private String getDeviceName(StyleableAppInstallCardFragmentV2 fragment) {
            DeviceInstance selectedDevice = fragment.getSelectedDevice();
            if (TextUtils.isEmpty(mDeviceName) && null != selectedDevice) {
                mDeviceName = selectedDevice.getDeviceType().getDeviceName();
            }
            return mDeviceName;
        }

        /**
         * Without an activity nothing is cached and null is returned, so the icon setters that
         * receive it get null.
         */
        private Drawable getAppIcon(StyleableAppInstallCardFragmentV2 fragment) {
            if (null == mAppIcon) {
                Activity activity = fragment.getActivity();
                if (null != activity) {
                    String appName = getAppName(fragment);
                    // An app named "Belsario", in any letter case, gets the bundled vzb_ic_vga
                    // drawable. Any other name gets the theme's vzb_appIcon attribute.
                    mAppIcon = !appName.isEmpty() && appName.equalsIgnoreCase("Belsario") ? ContextCompat.getDrawable(activity, R.drawable.vzb_ic_vga) : UiUtils.resolveDrawableFromAttr(activity, R.attr.vzb_appIcon);
                }
            }
            return mAppIcon;
        }

        /**
         * Always the theme's vzb_appIcon attribute, regardless of the app name.
         */
        private Drawable getMobileAppIcon(StyleableAppInstallCardFragmentV2 fragment) {
            if (null == mMobileAppIcon) {
                mMobileAppIcon = UiUtils.resolveDrawableFromAttr(fragment.getActivity(), R.attr.vzb_appIcon);
            }
            return mMobileAppIcon;
        }

    }

    /**
     * The container is cleared before the new view is built, so if the factory returns null the
     * container stays empty while mViewLayout still refers to the previous layout.
     */
    private void showInstallView(@AppInstallView String view) {
        mViewContainer.removeAllViews();
        View newView = mViewFactory.getView(view);
        if (null != newView) {
            mViewLayout = newView;
            mViewContainer.addView(mViewLayout);
        }
    }

    /**
     * Each show method is a one-line wrapper that passes a view name to showInstallView.
     */
    private void showAppInstallPromptView() {
        showInstallView(REQUEST_PERMISSION_VIEW_NAME);
    }

    private void showAppLaunchingOnScreenView() {
        showInstallView(LAUNCH_APP_STORE_VIEW_NAME);
    }

    private void showConfirmAppInstallView() {
        showInstallView(CONFIRM_INSTALL_VIEW_NAME);
    }

    private void showConfirmAppInstallWithDigitalRemoteView() {
        showInstallView(CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME);
    }

    private void showWaitingForAppToInstallView() {
        showInstallView(WAIT_FOR_INSTALL_VIEW_NAME);
    }

    private void showAppInstallSuccessView() {
        showInstallView(INSTALL_SUCCESSFUL_VIEW_NAME);
    }


    /*
     * Handle events
     */

    private void onInstallButtonClicked() {
        // Goes through the handler like every other transition, so a second tap is dropped once
        // LAUNCHING_APP_STORE is current.
        handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    /**
     * Refresh goes straight to the controller; the state machine is not involved.
     */
    private void onRefreshOnScreenAppPage() {
        doRefreshOnScreenAppPage();
    }

    /**
     * Attempts to reconfirm screen app install a single time using receiver controller
     */
    private void onReconfirmScreenAppInstall() {
        // Called from the LG webOS retry button.
        doReconfirmScreenAppInstall();
    }
    /*
     * Actions
     */

    private void doLaunchAppStore() {

        // Each controller action first returns silently when no device or controller is selected,
        // so no callback runs and the flow stays at the current step.
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null == selectedDevice || null == selectedDevice.mDeviceController) {
            return;
        }

        IInstallController controller = selectedDevice.mDeviceController;
        controller.launchAppStore(new LaunchAppStoreCommandCallback(this));
    }

    /**
     * Used only when canConfirmAppInstall is true; the callback posts WAITING_FOR_APP_INSTALL or
     * ERROR.
     */
    private void doConfirmAppInstall() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null == selectedDevice || null == selectedDevice.mDeviceController) {
            return;
        }

        IInstallController controller = selectedDevice.mDeviceController;
        controller.confirmAppInstall(new ConfirmAppInstallCommandCallback(this));
    }

    /**
     * Starts one pollAppInstalled call; the callback posts INSTALL_SUCCESSFUL or ERROR with
     * "EXCEEDED_TIMEOUT".
     */
    private void doPollForAppInstall() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null == selectedDevice || null == selectedDevice.mDeviceController) {
            return;
        }

        IInstallController controller = selectedDevice.mDeviceController;
        controller.pollAppInstalled(new PollAppInstallCommandCallback(this));
    }

    /**
     * Reports a completed install to the card controller together with the selected device; does
     * nothing if there is no controller.
     */
    private void doLaunchAppAndConnect() {
        AppInstallCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.installationDidComplete(true, getSelectedDevice());
        }
    }

    /**
     * Sends launchAppStore again with a callback that leaves the step unchanged.
     */
    private void doRefreshOnScreenAppPage() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController) {
            Logger.v(LOG_TAG, "Refreshing on screen app page...");
            selectedDevice.mDeviceController.launchAppStore(new RefreshAppStoreCommandCallback(this));
        }
    }

    /**
     * The anonymous callback only logs, so a failed retry neither posts ERROR nor changes the
     * screen.
     */
    private void doReconfirmScreenAppInstall() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (null != selectedDevice && null != selectedDevice.mDeviceController) {
            Logger.v(LOG_TAG, "Reconfirming screen app install ...");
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
     * Passes the raw failure reason to the card controller; called from the ERROR branch after the
     * error is shown and logged.
     */
    private void doCancelAppInstallDueToError(String error) {
        Logger.w(LOG_TAG, "App install stopped due to error");
        AppInstallCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.installationDidFailWithError(error);
        }
    }

    /**
     * Handle Install State Machine
     */
    enum InstallEvent {
        /**
         * Steps must stay in increasing order of progress, because isOrPrecedes compares them and
         * the handler uses them as message codes; each one also names the metrics stage used when
         * a failure or cancellation happens at that step.
         */
        PROMPT_APP_INSTALL(0, MetricsEvent.APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(1, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(2, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(3, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(4, MetricsEvent.APP_INSTALL_COMPLETED),
        ERROR(5, MetricsEvent.APP_INSTALL_FAILURE);

        /**
         * Read directly by onSaveInstanceState and through step() elsewhere.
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

        public MetricsEvent metricsEvent() { return metricsEvent; }

        /**
         * Linear search over the six values; for example step 3 returns WAITING_FOR_APP_INSTALL.
         */
        public static StyleableAppInstallCardFragmentV2.InstallEvent getEventAtStep(int step) {
            for (StyleableAppInstallCardFragmentV2.InstallEvent e : StyleableAppInstallCardFragmentV2.InstallEvent.values()) {
                if (e.step() == step) {
                    return e;
                }
            }

            // Reached for any number outside 0..5, such as a corrupt saved step or an unexpected
            // message code.
            throw new NoSuchElementException("Event does not exist with step: " + String.valueOf(step));
        }

        /**
         * True when this step is at or before the other, e.g. CONFIRMING_APP_INSTALL (2) against
         * WAITING_FOR_APP_INSTALL (3) gives true, and also true for equal steps.
         */
        public boolean isOrPrecedes(InstallEvent other) {
            return this.step() <= other.step();
        }

        /**
         * Logged as, for example, "InstallEvent: ERROR, step: 5".
         */
        @Override
        public String toString() {
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }

    /*
     * Event Handlers
     */
    private void handleInstallEvent(InstallEvent event) {
        // isDetached is true only after the fragment has been explicitly detached from its UI; in
        // that case the event is logged and not posted.
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString());
        // The message code is the step number; the handler decides whether the step is accepted.
        mHandler.sendEmptyMessage(event.step());
    }

    /**
     * Delayed variant, used for the two-second launch-to-confirm pause and the 30-second
     * confirm-to-wait pause.
     */
    private void handleInstallEvent(InstallEvent event, int delay) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }
        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + delay);
        // Delayed messages stay queued until onDestroy clears them or they are delivered and
        // filtered.
        mHandler.sendEmptyMessageDelayed(event.step(), delay);
    }

    /**
     * Wraps the reason in a Bundle under ERROR_KEY, because an empty message cannot carry data.
     */
    private void handleInstallError(String errorMessage) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());
            return;
        }

        Bundle args = new Bundle();
        args.putString(ERROR_KEY, errorMessage);

        // Posted with no delay, so an error is handled after any messages already due but ahead of
        // ones still delayed.
        Message errorMsg = new Message();
        errorMsg.what = InstallEvent.ERROR.step();
        errorMsg.setData(args);
        mHandler.sendMessage(errorMsg);
    }

    /**
     * Removes every message code this fragment ever sends, steps 0 through 5 included, because
     * each what equals one InstallEvent step.
     */
    private void handleClearMessages() {
        for (InstallEvent e : InstallEvent.values()) {
            mHandler.removeMessages(e.step());
        }
    }
}
