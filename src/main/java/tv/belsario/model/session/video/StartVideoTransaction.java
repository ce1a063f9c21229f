/*
 * Serializes requests to start the model's requested video on the connected device. execute checks
 * the request, optionally cancels a pending one, stops current playback and schedules a
 * StartVideoTask on the UI thread after a delay. The task reads the requested video and position
 * when it runs, starts them on the device controller, promotes the video to current and reports to
 * the stored callback. The running flag, pending task, scheduled time and callback are shared by
 * execute, cancel and the task, and each accepted execute replaces them.
 */
package tv.belsario.model.session.video;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class StartVideoTransaction
{
	private static final String LOG_TAG = "StartVideoTransaction";

	private final Object lock = new Object();

	private final CurrentVideoModel currentVideoModel;

	/**
	 * Incremented once per accepted transaction; used only to number log lines.
	 */
	private final AtomicInteger transactionCount;

	private volatile boolean isRunning;
	private StartVideoTask startVideoTask;
	/**
	 * Absolute wall-clock time in milliseconds at which the pending task is due; reset to zero
	 * when the task runs.
	 */
	private volatile long startVideoTaskScheduledTime;

	/**
	 * Callback of the latest accepted transaction; the task clears it after reporting success or
	 * failure.
	 */
	private ICommandCallback<Boolean> transactionCallback;

	StartVideoTransaction(CurrentVideoModel currentVideoModel)
	{
		this.currentVideoModel = currentVideoModel;
		this.transactionCount = new AtomicInteger(0);
		this.isRunning = false;
	}

	public void execute(ICommandCallback<Boolean> callback, boolean cancelPreviousTransaction)
	{
		VideoInfo requestedVideoInfo = currentVideoModel.getRequestedVideo();
		if (null == requestedVideoInfo)
		{
			logState("Transaction [*]: Ignoring new transaction, requestedVideo is empty");
			if (null != callback) {
				callback.onFailure(BelsarioError.newError("COMMAND_CANCELLED", "Requested video is empty"));
			}
			return;
		}

		VideoInfo currentVideoInfo = currentVideoModel.getCurrentVideo();
		// A request for the video already current (GUIDs compared ignoring case) is rejected
		// rather than restarted.
		if (null != currentVideoInfo && currentVideoInfo.getGUID().equalsIgnoreCase(requestedVideoInfo.getGUID()))
		{
			logState("Transaction [*]: Ignoring duplicate transaction");
			if (null != callback) {
				callback.onFailure(BelsarioError.newError("COMMAND_CANCELLED", "Duplicate start video transaction"));
			}
			return;
		}

		// Base delay before the task runs; raised below when a pending task is replaced or
		// playback must be stopped first.
		long transactionCompleteDelay = 100;

		if (isRunning)
		{
			if (!cancelPreviousTransaction)
			{
				logState(String.format(Locale.US, "Transaction [*]: Ignoring new transaction, transaction already in progress (%d)", transactionCount.get()));

				if (null != callback) {
					callback.onFailure(BelsarioError.newError("COMMAND_CANCELLED", "New start video transaction cancelled"));
				}

				return;
			}

			logState(String.format(Locale.US, "Transaction [*]: Cancelling previous transaction (%d)", transactionCount.get()));

			// A replacement never runs earlier than the task it cancels: if the old task was due
			// in 1500 ms the new delay is 1500, if due in 30 ms it stays 100.
			transactionCompleteDelay = Math.max(getRemainingTimeFromScheduledTransaction(), transactionCompleteDelay);
			// Unschedules the old task and fails its callback before the new callback is stored on
			// the next lines.
			cancel();
		}

		transactionCount.getAndIncrement();

		transactionCallback = callback;

		// When stop reports true the delay becomes a fixed 2000 ms, overriding any value carried
		// over from a cancelled task.
		if (currentVideoModel.stop())
		{
			transactionCompleteDelay = 2000;
		}

		logState(String.format(Locale.US, "Transaction [%d]: Executing", transactionCount.get()));

		startVideoTask = new StartVideoTask();
		startVideoTaskScheduledTime = new Date().getTime() + transactionCompleteDelay;
		AsyncManager.runOnUIDelayed(startVideoTask, transactionCompleteDelay);

		isRunning = true;
	}

	private void cancel()
	{
		// Does nothing when no task is pending, so the old callback is not failed a second time.
		if (isRunning)
		{
			if (startVideoTask != null)
			{
				AsyncManager.cancelUIRunnable(startVideoTask);
				startVideoTask = null;
			}

			isRunning = false;

			if (null != transactionCallback) {
				transactionCallback.onFailure(BelsarioError.newError("COMMAND_CANCELLED", "Old start video transaction cancelled"));
			}

			logState(String.format(Locale.US, "Transaction [%d]: Cancelled", transactionCount.get()));
		}
	}

	/**
	 * Runs on the UI thread after the delay; because it reads the requested video and position at
	 * run time, a request changed during the delay starts the newest value.
	 */
	private class StartVideoTask implements Runnable
	{
		@Override
		public void run()
		{
			DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
			DeviceController deviceController = null != connectedDevice ? connectedDevice.mDeviceController : null;
			final VideoInfo video = currentVideoModel.getRequestedVideo();
			long videoPosition = currentVideoModel.getRequestedVideoPosition();

			if ((null != deviceController) && (null != video))
			{
				deviceController.start(video, videoPosition);
				// Promoting the video to current makes a later execute for the same GUID count as
				// a duplicate.
				currentVideoModel.switchRequestedToCurrentVideo();

				if (null != transactionCallback) {
					transactionCallback.onSuccess(true);
					transactionCallback = null;
				}

				isRunning = false;
				startVideoTaskScheduledTime = 0;

				logState(String.format(Locale.US, "Transaction [%d]: Finished", transactionCount.get()));
			}
			else
			{
				// Reached when no device is connected or the requested video was cleared during
				// the delay; the transaction still ends and the flag is cleared.
				if (null != transactionCallback) {
					transactionCallback.onFailure(BelsarioError.newError("Unable to start video. Device or Video is null"));
					transactionCallback = null;
				}

				isRunning = false;
				startVideoTaskScheduledTime = 0;

				logState(String.format(Locale.US, "Transaction [%d]: Abandoned because requested video is empty", transactionCount.get()));
			}
		}
	}

	private long getRemainingTimeFromScheduledTransaction()
	{
		long currentTime = new Date().getTime();
		// Clamped at zero so an overdue task, or no task at all (time zero), adds no extra delay.
		return Math.max(0, startVideoTaskScheduledTime - currentTime);
	}

	private static void logState(String message)
	{
		// Reads the model singleton rather than the field so this helper can be static; missing
		// titles are logged as N/A.
		VideoInfo requestedVideoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
		VideoInfo currentVideoInfo = CurrentVideoModel.getInstance().getCurrentVideo();

		String logMessage = String.format("%s\n\tRequestedVideo = %s\n\tCurrentVideo = %s", message, null != requestedVideoInfo ? requestedVideoInfo.getTitle() : "N/A", null != currentVideoInfo ? currentVideoInfo.getTitle() : "N/A");

		Logger.d(LOG_TAG, logMessage);
	}
}
