/*
 * Routes each way of starting a cast into a tree of child state managers, then chains those
 * children as each one finishes. Every public entry method calls its superclass version first,
 * binds the activity to the stack manager and adjusts shared singletons: the requested video,
 * device pre-selection and the automatic device selection policy. It then calls start() followed
 * by startChild(). onChildFinished picks the next child from the type of the child that finished
 * and the next manager that child proposed. Deep links are asynchronous: the video-info fetch and
 * the config fetch can complete in either order, and whichever completes second calls
 * startDeepLink, which moves to the UI thread.
 */
package tv.belsario.ui.workflows.v2;

import android.app.Activity;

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
 * EntryPointManager handles all entry points for initiating casting
 */
public class EntryPointManagerV2 extends EntryPointManager {
    /**
     * True while a config fetch listener is registered, so repeated deep links made before config
     * arrives share one listener; both listener callbacks reset it after removing themselves.
     */
    private boolean didSetConfigFetchListener;
    /**
     * Set once config is known to be available; deeplink() resets it, and the video fetch callback
     * reads it to decide whether it may start the deep link.
     */
    private boolean didConfirmConfig;
    /**
     * Video fetched for the current deep link; null until the fetch succeeds, and reset by each
     * deeplink() call so getVideoInfo fetches again.
     */
    private VideoInfo deepLinkedVideo;
    /**
     * Incremented by every deeplink() call; fetch callbacks compare it with the id they captured.
     * Example: link A gets id 1 and link B gets id 2, so when A's fetch returns with id 1 its
     * result is dropped.
     */
    private int deepLinkRequestId;

    /**
     * Passes null to the superclass constructor, whereas the child managers in this document
     * receive their parent manager.
     */
    public EntryPointManagerV2() {
        super(null);
    }

    @Override
    public void smartHelp(Activity activity) {
        super.smartHelp(activity);

        BelsarioUi.getStackManager().setActivity(activity);

        // Each entry point starts this manager before starting its first child; what follows
        // SmartHelpManager is decided in onChildFinished.
        start();
        startChild(SmartHelpManager.class);
    }

    @Override
    public void castIcon(Activity activity) {
        super.castIcon(activity);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        BelsarioUi.getStackManager().setActivity(activity);

        // Cast icon doesn't have a particular video requested
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);

        // Discards any device preselected by an earlier flow before the cast icon workflow begins.
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        start();
        startChild(CastIconManager.class);
    }

    @Override
    public void castIconSpecificDevice(Activity activity, DeviceInstance device) {
        super.castIconSpecificDevice(activity, device);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        BelsarioUi.getStackManager().setActivity(activity);

        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Set after clearPreSelect and before start(), so the given device is the one that the
        // automatic device selection picks.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
        // Makes the given device the target of the SpecificDeviceInstance policy set on the line
        // above.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicyDeviceInstance(device);

        start();
        startChild(CastIconManager.class);
    }

    @Override
    public void smartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions smartPlayOptions) {
        super.smartPlay(activity, request, smartPlayOptions);

        // Read after super.smartPlay(), so the metrics report whatever requested video is set at
        // that point.
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        MetricsAdapter.sdkEntry(videoInfo, EntryPoint.SMART_PLAY);

        BelsarioUi.getStackManager().setActivity(activity);

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // forceShow translates to force no auto select
        if (smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            // Only ForceShow changes the policy; any other visibility value leaves the current
            // automatic selection policy as it is.
            BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None, true);
        }

        start();
        startChild(SmartPlayManager.class);
    }

    @Override
    public void deeplink(String videoGuid, Activity activity) {
        super.deeplink(videoGuid, activity);

        BelsarioUi.getStackManager().setActivity(activity);

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Resets the deep-link state under the same lock that the callbacks use. Bumping the id
        // invalidates any fetch still in flight, and clearing deepLinkedVideo makes getVideoInfo
        // issue a fresh fetch.
        synchronized (this) {
            deepLinkRequestId++;
            didConfirmConfig = false;
            deepLinkedVideo = null;
        }

        getVideoInfo(videoGuid);
    }

    @Override
    public void switchDevice(DeviceInstance device) {
        super.switchDevice(device);

        // Save the requested video
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // A null device means no target was chosen, so the user picks one on the selection card;
        // otherwise the given device is selected directly.
        if (null == device) {

            // User clicked on the Switch button in the player card
            // Show device selection card
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(DeviceSelectionCardManager.class);

        } else {

            // The requested video should not auto play on the new device
            CurrentVideoModel.getInstance().setRequestedVideoShouldNotAutoPlay(true);

            // Switch to the selected device
            CurrentDeviceModelFactory.getInstance().deselect(false);
            // The current device is deselected before the new one is selected, so only the new
            // device is selected when PostDeviceSelectionManager runs.
            CurrentDeviceModelFactory.getInstance().select(device);
            // Post device selection workflow will take care of the rest
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(PostDeviceSelectionManager.class);
        }
    }

    @Override
    public void postAuth(Activity activity) {
        super.postAuth(activity);

        BelsarioUi.getStackManager().setActivity(activity);

        // A null authentication status is treated as not logged in, and then no workflow is
        // started.
        if (null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus()) {

            if (null != CurrentDeviceModelFactory.getInstance().getPreSelectedDevice()) {
                // This means that preselection happened - therefore, discovery has been started
                // Show device selection card
                start();
                startChild(DeviceSelectionCardManager.class);
            } else {
                // Show post device selection workflow
                start();
                startChild(PostDeviceSelectionManager.class);
            }

        } else {
            Logger.d(LOG_TAG, "Not starting post auth workflow because user is not logged in");
        }
    }

    @Override
    public boolean onFinish(TreeStateManager nextStateManager) {

        // Only adds logging; the result of the superclass is returned unchanged.
        boolean ret = super.onFinish(nextStateManager);

        Logger.d(BASE_LOG_TAG, "\n");

        return ret;
    }

    @Override
    public boolean onFailure() {

        boolean ret = super.onFailure();

        Logger.d(BASE_LOG_TAG, "\n");

        return ret;
    }

    // ----------------------------------------------------------------------
    //
    // To SmartPlayManager and below
    //
    // ----------------------------------------------------------------------

    protected boolean onChildFinished(TreeStateManager nextStateManager) {
        // If the superclass rejects the child's completion, no routing happens.
        if (!super.onChildFinished(nextStateManager))
            return false;

        // After smart help, the workflow continues only when automatic device selection is
        // proposed; any other proposal ends the whole workflow.
        if (childStateManager instanceof SmartHelpManager) {
            if (nextStateManager instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
                return true;

            } else {
                onFinish();
                return true;
            }
        }
        if (childStateManager instanceof CastIconManager
                || childStateManager instanceof SmartPlayManager
                || childStateManager instanceof DeepLinkManager) {

            // A null proposal defaults to automatic device selection. Example: CastIconManager
            // finishes with null, so AutomaticDeviceSelectionManager is started.
            if (null == nextStateManager || nextStateManager instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
                return true;

            } else if (nextStateManager instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
                return true;

            } else if (nextStateManager instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            }
        }
        if (childStateManager instanceof AutomaticDeviceSelectionManager) {

            // A null proposal from automatic selection falls back to the manual device selection
            // card.
            if (null == nextStateManager || nextStateManager instanceof DeviceSelectionCardManager) {
                startChild(DeviceSelectionCardManager.class);
                return true;

            } else if (nextStateManager instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            }
        }
        if (childStateManager instanceof DeviceSelectionCardManager) {

            // This can happen if the user had manually connected to a device during workflow
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {

                // Start the Post device selection workflow
                startChild(PostDeviceSelectionManager.class);
                return true;
            }

            // With a selected device the device card is shown; with none, the whole workflow
            // finishes.
            if (null != CurrentDeviceModelFactory.getInstance().getSelectedDevice()) {

                // Move the CastIconVideo to Requested Video
                if (null != CurrentVideoModel.getInstance().getRequestedCastIconVideo()) {
                    CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
                }
                // Start the Device Card workflow
                startChild(DeviceCardManager.class);
                return true;

            } else {
                // Stop self
                onFinish();
                return true;
            }
        }
        if (childStateManager instanceof DeviceCardManager) {

                // Post device selection runs only if there is a requested or current video to
                // play; otherwise the workflow ends.
                if (null != CurrentVideoModel.getInstance().getRequestedVideo() || null != CurrentVideoModel.getInstance().getCurrentVideo()) {
                    startChild(PostDeviceSelectionManager.class);
                    return true;
                } else {
                    // Stop self
                    onFinish();
                    return true;
                }
        }
        // Finishing post device selection ends the entry point workflow.
        if (childStateManager instanceof PostDeviceSelectionManager) {
            onFinish();
        }

        // Returns true even when no branch matched, for example a cast icon child that proposes a
        // manager none of the branches name; in that case no child is started.
        return true;
    }

    // ----------------------------------------------------------------------
    //
    // Private
    //
    // ----------------------------------------------------------------------

    private void getVideoInfo(final String deepLinkGUID) {
        // Registers a listener only while the config mode is no-config and no listener is
        // registered yet.
        if (ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE && !didSetConfigFetchListener) {
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");
            ICommandCallback<Boolean> configFetchListener = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean status) {
                    // True status marks config as confirmed and starts the deep link only if the
                    // video has already arrived; otherwise the video callback will start it. False
                    // status fails the workflow.
                    if (status) {
                        Logger.d(LOG_TAG, "On fetch config");
                        boolean videoReady;
                        synchronized (EntryPointManagerV2.this) {
                            didConfirmConfig = true;
                            videoReady = null != deepLinkedVideo;
                        }
                        if (videoReady) {
                            startDeepLink();
                        }
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");
                        EntryPointManagerV2.this.onFailure();
                    }
                    // The listener removes itself after one outcome, so a later deep link made
                    // without config can register a new one.
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    didSetConfigFetchListener = false;
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: " + error.getMessage());
                    EntryPointManagerV2.this.onFailure();
                    BelsarioContext.getInstance().removeConfigFetchLister(this);
                    didSetConfigFetchListener = false;
                    // Unlike a false status, an error also sends the user to the launcher
                    // activity.
                    goToLauncherActivity();
                }
            };

            BelsarioContext.getInstance().addConfigFetchListener(configFetchListener);
            didSetConfigFetchListener = true;
        } else if (ConfigManager.getInstance().getConfigMode() != ConfigMode.NO_CONFIG_MODE) {
            Logger.d(LOG_TAG, "Config is available");
            didConfirmConfig = true;
        }
        // deeplink() always clears deepLinkedVideo before calling here, so a fetch is issued for
        // each deep link request.
        if (null == deepLinkedVideo) {

            //
            // Fetch info about the video and store it
            //
            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", deepLinkGUID));
            // The id is captured now so the callback can tell whether a newer deep link replaced
            // this one.
            final int requestId = deepLinkRequestId;
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.fetchVideoInfoForGUID(deepLinkGUID, new ICommandCallback<VideoInfo>() {
                @Override
                public void onSuccess(VideoInfo videoInfo) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", deepLinkGUID, videoInfo.getTitle()));
                    boolean configReady;
                    synchronized (EntryPointManagerV2.this) {
                        // A newer deeplink() call changed the id, so this result is dropped
                        // without touching state.
                        if (requestId != deepLinkRequestId) {
                            return;
                        }
                        deepLinkedVideo = videoInfo;
                        configReady = didConfirmConfig;
                    }
                    // Starts only if config was already confirmed; otherwise the config listener
                    // starts the deep link when config arrives, so either order ends in exactly
                    // one call.
                    if (configReady) {
                        startDeepLink();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", deepLinkGUID, error.getMessage()));
                    // A failed fetch fails the workflow and returns to the launcher activity,
                    // whatever the request id.
                    EntryPointManagerV2.this.onFailure();
                    goToLauncherActivity();
                }
            });
        }
    }

    private void startDeepLink() {
        // Reads the video on the calling thread, so the posted runnable uses that value even if
        // deepLinkedVideo changes before it runs.
        final VideoInfo video = deepLinkedVideo;
        // startDeepLink is called from fetch callbacks, so the workflow start is posted to the UI
        // thread.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                //
                // Save the video info as requested video
                //
                Logger.d(LOG_TAG, "Starting deeplink");
                MetricsAdapter.sdkEntry(video, EntryPoint.DEEP_LINK);

                // The deep-linked video is requested from position 0.
                CurrentVideoModel.getInstance().setRequestedVideo(video, 0);

                //
                // Start the device selection workflow
                //
                start();
                startChild(DeepLinkManager.class);
            }
        });
    }
}
