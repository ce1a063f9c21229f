package tv.belsario.ui.workflows.v2;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.castIcon.CastIconManager;
import tv.belsario.ui.workflows.common.entryPoint.deepLink.DeepLinkManager;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.SmartHelpManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Top level state manager which manages the UI state of the SDK
 */
public class EntryPointManagerV2 extends EntryPointManager {

    // *********************************************************************************************
    // Properties
    // *********************************************************************************************

    // Associated Video Info
    private volatile VideoInfo deepLinkedVideo;
    // Guid of the latest deeplink call
    private volatile String deepLinkGuid;
    /**
     * Deep link start needs both config and video info. Whichever arrives second calls
     * startDeepLink, so both flags are reset on every deeplink call.
     */
    private volatile boolean didConfirmConfig;
    /**
     * Set once the config listener has been registered, so a repeated deeplink while config is
     * still missing does not add a second listener.
     */
    private boolean didSetConfigFetchListener;

    // *********************************************************************************************
    // Constructor
    // *********************************************************************************************

    public EntryPointManagerV2() {
        // This is the top-level manager, so it has no parent state.
        super(null);
    }

    // *********************************************************************************************
    // Entry Points
    // *********************************************************************************************

    @Override
    public void smartHelp(@NonNull SmartHelpOptions smartHelpOptions, Activity activity) {
        // The super call records the entry point and options before any child starts, so children
        // read the current entry from the workflow state.
        super.smartHelp(smartHelpOptions, activity);

        // Update activity
        BelsarioUi.getStackManager().setActivity(activity);

        // As the ui workflow will start from the beginning so we need to call start
        // on this state
        start();
        startChild(SmartHelpManager.class);
    }

    @Override
    public void castIcon(Activity activity) {
        super.castIcon(activity);

        // Cast icon entry has no associated video, so metrics are sent with null.
        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        // Update activity
        BelsarioUi.getStackManager().setActivity(activity);

        // Reset any requested video & pre selected device
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0L);
        // Cleared before start() so CastIconManager does not pick up a video or device left over
        // from an earlier entry.
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // As the ui workflow will start from the beginning so we need to call start
        // on this state
        start();
        startChild(CastIconManager.class);
    }

    @Override
    public void castIconSpecificDevice(Activity activity, DeviceInstance device) {
        // This is recorded as a CAST_ICON entry. The target device is passed on through the
        // automatic device selection policy below.
        super.castIcon(activity);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        // Update activity
        BelsarioUi.getStackManager().setActivity(activity);

        // Reset any requested video & pre selected device
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0L);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Set after clearPreSelect and before start(), so the chosen device survives the reset and
        // is in place when CastIconManager runs.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance,false);
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicyDeviceInstance(device);

        // As the ui workflow will start from the beginning so we need to call start
        // on this state
        start();
        startChild(CastIconManager.class);
    }
    @Override
    public void smartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions smartPlayOptions) {
        // smartPlayOptions is dereferenced below, so it must not be null.
        super.smartPlay(activity, request, smartPlayOptions);

        // Update activity
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        // This reads whatever video is already requested; this method does not set one.
        MetricsAdapter.sdkEntry(videoInfo, EntryPoint.SMART_PLAY);
        BelsarioUi.getStackManager().setActivity(activity);

        // Reset any pre selected device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Handle SmartPlay card visibility options:
        // if the consumer passed force show card, automatic device selection
        // uses no policy
        if (smartPlayOptions.smartPlayCardVisibility ==
                SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            // Only ForceShow changes the policy. Any other visibility keeps the policy already in
            // the workflow state.
            BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None,true);
        }

        // As the ui workflow will start from the beginning so we need to call start
        // on this state
        start();
        startChild(SmartPlayManager.class);
    }

    @Override
    public void deeplink(String guid, Activity activity) {
        super.deeplink(guid, activity);

        // Update activity
        BelsarioUi.getStackManager().setActivity(activity);

        // Reset any pre selected device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // We will need to start the deeplink workflow once we get both the video info and config
        synchronized (this) {
            didConfirmConfig = false;
            deepLinkedVideo = null;
            deepLinkGuid = guid;
        }
        // Config and video info are fetched concurrently, and the workflow starts only after both
        // are in.
        getVideoInfo(guid);
    }

    /*
     * Switches the Cast device during a Cast session
     */
    @Override
    public void switchDevice(DeviceInstance unSelectedDevice) {
        super.switchDevice(unSelectedDevice);

        // Save info about the video currently playing on connected device
        // so that we may continue running this video after the user selects
        // a different device
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();

        // Reset any pre selected device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // A null device means the user still has to choose, so the device selection card is shown.
        if (null == unSelectedDevice) {

            // Show the device selection card if we do not have a device
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(DeviceSelectionCardManager.class);

        } else {

            // The video to be controlled on the new device should not
            // auto play
            CurrentVideoModel.getInstance().setRequestedVideoShouldNotAutoPlay(true);

            // Let device selected property be processed by other observers
            CurrentDeviceModelFactory.getInstance().deselect(false);
            CurrentDeviceModelFactory.getInstance().select(unSelectedDevice);

            Logger.v(LOG_TAG, "\n");
            start();
            startChild(PostDeviceSelectionManager.class);
        }

    }

    @Override
    public void postAuth(Activity activity) {
        super.postAuth(activity);

        // Update activity
        BelsarioUi.getStackManager().setActivity(activity);

        // Logged in user needed to continue
        if (null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus()) {

            // With a pre selected device go to device selection,
            // otherwise continue with post device selection
            if (null != CurrentDeviceModelFactory.getInstance().getPreSelectedDevice()) {

                // A pre-selected device sends the user back through device selection rather than
                // straight to connection handling.
                start();
                startChild(DeviceSelectionCardManager.class);

            } else {

                start();
                startChild(PostDeviceSelectionManager.class);

            }

        } else {

            // Without an authentication status, no child is started and the workflow stays idle.
            Logger.d(LOG_TAG, "Not starting post auth workflow because user is not logged in");

        }
    }

    // *********************************************************************************************
    // Event handlers
    // *********************************************************************************************

    /*
     * Handles the case when the state is finished. Nothing is done here beyond logging,
     * as it will go back to the caller
     */
    @Override
    public boolean onFinish(TreeStateManager finishingState) {
        boolean ret = super.onFinish(finishingState);
        Logger.d(BASE_LOG_TAG, "\n");
        return ret;
    }

    @Override
    public boolean onFailure() {
        boolean ret = super.onFailure();
        Logger.d(BASE_LOG_TAG, "\n");
        return ret;
    }
    /*
     * Handles state transition for different state managers
     */
    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        // If the parent rejects the transition, no child is started here and false is passed up.
        if (!super.onChildFinished(nextState)) {
            return false;
        }
        // Routing table for child transitions. Each branch starts at most one child or finishes,
        // then returns true so later branches are not evaluated.
        if (childStateManager instanceof SmartHelpManager) {
            if (nextState instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
            } else {
                onFinish();
            }

            // Block continuing to the code below as we do not need to switch on nextStateManager
            // after "SmartHelpManager" ends.
            return true;
        }

        // A null next state defaults to automatic device selection. A next state of any other type
        // starts no child.
        if (childStateManager instanceof CastIconManager || childStateManager instanceof SmartPlayManager || childStateManager instanceof DeepLinkManager) {
            if (null == nextState || nextState instanceof AutomaticDeviceSelectionManager){
                startChild(AutomaticDeviceSelectionManager.class);
            } else if (nextState instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
            } else if (nextState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
            }

            // Block continuing to the code below as we do not need to switch on nextStateManager
            // after "CastIconManager" || "SmartPlayManager" || "DeepLinkManager" ends.
            return true;
        }

        // If automatic selection made no decision (null), the user picks a device manually from
        // the card.
        if (childStateManager instanceof AutomaticDeviceSelectionManager) {
            if (null == nextState || nextState instanceof DeviceSelectionCardManager) {
                startChild(DeviceSelectionCardManager.class);
            } else if (nextState instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
            }

            // Block continuing to the code below as we do not need to switch on nextStateManager
            // after "AutomaticDeviceSelectionManager" ends.
            return true;
        }

        // (Mobile App View State: Select Device View)
        if (childStateManager instanceof DeviceSelectionCardManager) {

            // User has opted not to perform the device selection
            // hence we need to go back to the phone
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {

                // Call Post device selection workflow for disconnect request
                startChild(PostDeviceSelectionManager.class);

            } else if (null != CurrentDeviceModelFactory.getInstance().getSelectedDevice()) {

                // Just in case something "selects" the specific CurrentDevice,
                // that may be referenced by the CastIconVideo, switch to the
                // RequestedVideo that's queued
                if (null != CurrentVideoModel.getInstance().getRequestedCastIconVideo()) {
                    // The queued cast icon video becomes the requested video before the device
                    // card uses it.
                    CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
                }

                // After the user has selected a device, we need to send
                // him to the device card
                startChild(DeviceCardManager.class);

            } else {

                // We are finished now
                onFinish();
            }
            // Block continuing to the code below as we do not need to switch on nextStateManager
            // after "DeviceSelectionCardManager" ends.
            return true;
        }

        // (Mobile App View State: Device View)
        if (childStateManager instanceof DeviceCardManager) {

            // Either a pending requested video or a current video is enough to need connection
            // handling. Example: switchDevice saves the current video as requested, so it lands
            // here.
            if ((null != CurrentVideoModel.getInstance().getRequestedVideo()) ||
                    (null != CurrentVideoModel.getInstance().getCurrentVideo())) {

                // If we have a requested video that needs to be processed
                // or an updated current video, go to Post device selection state
                // which handles the devices connectivity
                startChild(PostDeviceSelectionManager.class);

            } else {
                onFinish();
            }

            // Block continuing to the code below as we do not need to switch on nextStateManager
            // after "DeviceCardManager" ends.
            return true;
        }

        // Handle the case when the Post Device Selection state ends and there is no next state
        // to run. We need to end the workflow.
        if (childStateManager instanceof PostDeviceSelectionManager) {
            // PostDeviceSelectionManager is always the last step.
            onFinish();

            // Block continuing to the code below as we do not need to switch on nextStateManager
            // after "PostDeviceSelectionManager" ends.
            return true;
        }

        // A child type not matched above ends the transition silently, without finishing or
        // starting another child.
        return true;
    }

    // *********************************************************************************************
    // Helper methods
    // *********************************************************************************************

    /*
     * Private method to fetch the VideoInfo object for the deeplinked guid
     */
    private void getVideoInfo(final String guid) {

        // Let's make sure that we have config available before we go forward.
        if ( (ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE) &&
                (!didSetConfigFetchListener) ) {

            // Reached only when no config is loaded and no listener is registered yet.
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");

            // Create the config fetch listener
            final ICommandCallback configFetchListener = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean configStatus) {
                    if (configStatus) {
                        Logger.d(LOG_TAG, "On fetch config");
                        synchronized (EntryPointManagerV2.this) {
                            didConfirmConfig = true;
                            if (null != deepLinkedVideo) {
                                startDeepLink();
                            }
                        }
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");

                        // We need to terminate everything
                        EntryPointManagerV2.this.onFailure();
                    }

                    // The listener removes itself after its first result, success or failure, so
                    // it fires at most once.
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    didSetConfigFetchListener = false;
                }

                @Override
                public void onFailure(BelsarioError belsarioError) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: " + belsarioError.getMessage());

                    // We need to terminate everything
                    EntryPointManagerV2.this.onFailure();

                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    didSetConfigFetchListener = false;

                    // A config error also returns the user to the app's launcher activity. A false
                    // config status only fails the workflow.
                    goToLauncherActivity();
                }
            };

            // No Config fetched yet
            // Register config fetcher listener
            BelsarioContext.getInstance().addConfigFetchListener(configFetchListener);

            didSetConfigFetchListener = true;
        } else if (ConfigManager.getInstance().getConfigMode() != ConfigMode.NO_CONFIG_MODE) {
            Logger.d(LOG_TAG, "Config is available");
            didConfirmConfig = true;
        }

        if (null == deepLinkedVideo) {
            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", guid));

            // Get VideoInfo
            VideoInfo vi = new VideoInfo();
            vi.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
                @Override
                public void onSuccess(VideoInfo videoInfo) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", guid, videoInfo.getTitle()));
                    // Example: if the video arrives first, didConfirmConfig is still false, so the
                    // config listener starts the deep link later when it sees deepLinkedVideo is
                    // set.
                    synchronized (EntryPointManagerV2.this) {
                        if (!guid.equals(deepLinkGuid)) {
                            return;
                        }
                        deepLinkedVideo = videoInfo;

                        // Start the deeplink workflow only when both the video info and config are available
                        if (didConfirmConfig) {
                            startDeepLink();
                        }
                    }
                }

                @Override
                public void onFailure(BelsarioError belsarioError) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", guid, belsarioError.getMessage()));
                    // We need to terminate everything
                    EntryPointManagerV2.this.onFailure();

                    goToLauncherActivity();
                }
            });
        }
    }

    /**
     * The callbacks may run off the main thread, and the UI workflow must start on the UI thread.
     */
    private void startDeepLink() {

        final VideoInfo video = deepLinkedVideo;

        // Make sure we are on the UI thread
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, "Starting deeplink");
                MetricsAdapter.sdkEntry(video, EntryPoint.DEEP_LINK);
                CurrentVideoModel.getInstance().setRequestedVideo(video, 0L);

                start();
                startChild(DeepLinkManager.class);
            }
        });
    }
}
