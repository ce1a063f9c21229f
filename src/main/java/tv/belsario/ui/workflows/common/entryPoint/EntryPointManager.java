/*
 * Records which entry point started the workflow in a UIWorkflowState owned by this manager and
 * returned by getWorkflowState; smartPlay also stores the request and its options. In this class
 * the entry methods only set that state and ignore their activity, link or device arguments, and
 * switchDevice and postAuth do nothing. goToLauncherActivity restarts the application's own launch
 * activity in a cleared task.
 */
package tv.belsario.ui.workflows.common.entryPoint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class EntryPointManager extends ParentStateManager {
	
	public enum EntryPoint {
		SMART_HELP,
	    SELECT_DEVICE,
		CAST_ICON,
	    SMART_PLAY,
	    DEEP_LINK,
		POST_AUTH,
	    UNKNOWN
	}
	
    private final UIWorkflowState workflowState = new UIWorkflowState();

	public EntryPointManager(TreeStateManager parent) {
		super(parent);
	}
	
	public void smartHelp(Activity activity) {
		workflowState.setEntryPoint(EntryPoint.SMART_HELP);
	}

	public void castIcon(Activity activity) {
		workflowState.setEntryPoint(EntryPoint.CAST_ICON);
	}
	
	/**
	 * Recorded the same way as castIcon; the device is used by the subclasses.
	 */
	public void castIconSpecificDevice(Activity activity, DeviceInstance device) {
		workflowState.setEntryPoint(EntryPoint.CAST_ICON);
	}

	/**
	 * Later steps read the request and the options from the workflow state, so they are stored
	 * alongside the entry point.
	 */
	public void smartPlay(Activity activity, BelsarioRequest videoRequest, SmartPlayOptions smartPlayOptions) {
		workflowState.setEntryPoint(EntryPoint.SMART_PLAY);
		workflowState.setSmartPlayOptions(smartPlayOptions);
		workflowState.setSmartPlayRequest(videoRequest);
	}
	
	public void deeplink(String deepLink, Activity activity) {
		workflowState.setEntryPoint(EntryPoint.DEEP_LINK);			
	}

	public void switchDevice(DeviceInstance deviceInstance) {
	}

	public void postAuth(Activity activity) {
	}
	
	protected void goToLauncherActivity() {

		//non-null check
		Activity activity = BelsarioUi.getStackManager().getPresentingActivity();
		// Without a presenting activity there is nothing to start the intent from, so the relaunch
		// is skipped silently.
		if(null == activity)
			return;

		PackageManager pm = BelsarioContext.getInstance().getApplicationContext().getPackageManager();
		String packageToBeStarted = BelsarioContext.getInstance().getApplicationContext().getPackageName();
		// The launch intent from PackageManager carries FLAG_ACTIVITY_NEW_TASK. Adding
		// FLAG_ACTIVITY_CLEAR_TASK makes the launch activity start in a fresh task, replacing the
		// activities already in it.
		Intent launcherIntent = pm.getLaunchIntentForPackage(packageToBeStarted).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(launcherIntent);
	}

	@NonNull
	public UIWorkflowState getWorkflowState() {
		return workflowState;
	}
}
