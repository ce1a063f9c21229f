/*
 * Polls the Cast media status once a second while the wrapped client's state says "PLAYING". Each
 * received message goes to the base extension first; the state's video status then decides whether
 * to start or stop a repeating task scheduled through AsyncManager, and each run of that task
 * calls requestStatus on the facade. The Future field records whether a task is running, so
 * repeated PLAYING messages never stack tasks. Disconnect cancels the task.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncMessageState;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Google Cast extension that implements position polling
 * by requesting the media status every second while
 * a video is playing.
 */
public class GCPositionPollerExtension extends BaseSyncClientExtension {
	private static final String LOG_TAG = "GCPositionPollerExtension";

	private Future mPositionPollerTask;
	
	public GCPositionPollerExtension(BaseSyncClient client) {
		super(client);
	}

	/**
	 * Returns null and logs an error when the wrapped client is not a SyncStatefulExtension.
	 */
	private SyncMessageState getState() {
		if (mExtendedClient instanceof SyncStatefulExtension) {
			SyncStatefulExtension ext = (SyncStatefulExtension)mExtendedClient;
			return ext.getState();
		} else {
			Logger.e(LOG_TAG, "Called getState with incorrect child extension!");
		}
		
		return null;
	}
	
	@Override
	public void onReceive(SyncMessage message) {
		super.onReceive(message);
		
		// If the wrapped client keeps no state, the timer is left as it is.
		if (mExtendedClient instanceof SyncStatefulExtension) {
			SyncStatefulExtension ext = (SyncStatefulExtension)mExtendedClient;
			if ("PLAYING".equals(ext.getState().mVideoStatus)) {
				startTimerTask();
			} else {
				stopTimerTask();
			}
		}
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
		stopTimerTask();
	}

	private void onPollingTimer() {
		GoogleCastFacade.getInstance().requestStatus();
	}
	
	private void startTimerTask() {
		// A null field means no task is scheduled, so a second PLAYING message reuses the running
		// task.
		if (null == mPositionPollerTask) {
			Logger.d(LOG_TAG, "STARTING TIMER");
			// An initial delay of 0 sends the first status request at once, then one every 1000
			// ms.
			mPositionPollerTask = AsyncManager.scheduleTaskAtFixedRate(new Runnable() {
				
				@Override
				public void run() {
					onPollingTimer();
				}
			}, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}
	
	private void stopTimerTask() {
		Logger.d(LOG_TAG, "STOPPING TIMER");
		if (null != mPositionPollerTask) {
			// cancel(false) lets a run that is in progress finish. Clearing the field allows a
			// later PLAYING message to schedule a new task.
			mPositionPollerTask.cancel(false);
			mPositionPollerTask = null;
		}
	}
}
