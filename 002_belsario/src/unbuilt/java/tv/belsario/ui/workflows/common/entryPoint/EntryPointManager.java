/*
 * Base state manager for the UI workflow entry points. Each entry method records which entry point
 * was used, plus any options or request passed in, into one UIWorkflowState that this manager owns
 * and exposes through getWorkflowState. No workflow is started here; subclasses call these methods
 * and then drive the child states themselves. A protected helper relaunches the app's launch
 * activity.
 */
package tv.belsario.ui.workflows.common.entryPoint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class EntryPointManager extends ParentStateManager {
    /**
     * Only SMART_HELP, CAST_ICON, SMART_PLAY and DEEP_LINK are written by the methods in this
     * class; the other values are never set here.
     */
    public enum EntryPoint {
        SMART_HELP,
        SELECT_DEVICE,
        CAST_ICON,
        SMART_PLAY,
        DEEP_LINK,
        POST_AUTH,
        UNKNOWN
    }

    // *********************************************************************************************
    // Properties
    // *********************************************************************************************

    private final UIWorkflowState workflowState;

    // *********************************************************************************************
    // Constructor
    // *********************************************************************************************

    public EntryPointManager(TreeStateManager parentState) {
        super(parentState);

        // Created once per manager and never replaced, so the reference from getWorkflowState
        // stays the same object while each entry call overwrites its contents.
        workflowState = new UIWorkflowState();
    }

    // *********************************************************************************************
    // Entry Points
    // *********************************************************************************************

    /**
     * Entry points record the entry point and its options in the workflow state.
     * Subclasses override them to start the actual workflows.
     */
    public void smartHelp(@NonNull SmartHelpOptions smartHelpOptions, Activity activity) {
        // The options are stored next to the entry point; the activity is not used at this level.
        workflowState.setEntryPoint(EntryPoint.SMART_HELP);
        workflowState.setSmartHelpOptions(smartHelpOptions);
    }

    public void castIcon(Activity activity ) {
        workflowState.setEntryPoint(EntryPoint.CAST_ICON);
    }

    /**
     * Records the same CAST_ICON value as castIcon and does not store the device, so the workflow
     * state alone cannot tell the two calls apart.
     */
    public void castIconSpecificDevice(Activity activity, DeviceInstance device) {
        workflowState.setEntryPoint(EntryPoint.CAST_ICON);
    }

    public void smartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions smartPlayOptions) {
        workflowState.setEntryPoint(EntryPoint.SMART_PLAY);
        workflowState.setSmartPlayOptions(smartPlayOptions);
        workflowState.setSmartPlayRequest(request);
    }

    /**
     * Only the entry point is recorded; the guid is not kept in the workflow state.
     */
    public void deeplink(String guid, Activity activity ) {
        workflowState.setEntryPoint(EntryPoint.DEEP_LINK);
    }

    /**
     * Does nothing here, so the previously recorded entry point stays unchanged; postAuth behaves
     * the same way.
     */
    public void switchDevice(DeviceInstance targetDevice) {}

    public void postAuth(Activity activity ) {}

    // *********************************************************************************************
    // Helper methods
    // *********************************************************************************************

    /*
     * Brings the user back to the Apps Launcher Activity by using an intent.
     */
    protected void goToLauncherActivity() {
        // When there is no presenting activity, nothing is started.
        Activity activity = BelsarioUi.getStackManager().getPresentingActivity();
        if (null != activity) {
            final PackageManager pm = BelsarioContext.getInstance().getApplicationContext().getPackageManager();
            final String packageName = BelsarioContext.getInstance().getApplicationContext().getPackageName();
            // The launch intent is resolved for the application's own package, and
            // FLAG_ACTIVITY_CLEAR_TASK is added to it before it is started.
            final Intent intent = pm.getLaunchIntentForPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    // *********************************************************************************************
    // Accessors / Mutators
    // *********************************************************************************************

    @NonNull
    public UIWorkflowState getWorkflowState() {
        return workflowState;
    }

}
