/*
 * Powers on a device by trying infrared first and Wake-on-LAN second, resending in the background
 * until the device reports on, a timeout passes, or the attempt is cancelled. cmdPowerOn starts
 * the loop through AsyncManager and keeps its Future. cmdCancelPowerOn clears keepTrying and
 * cancels that Future. Both fields are shared across calls: each new cmdPowerOn resets the flag
 * and replaces the stored Future.
 */
package tv.belsario.model.controllers.services.power;

import android.content.Context;

import java.util.concurrent.Future;

import tv.belsario.model.controllers.services.power.infrared.IRController;
import tv.belsario.model.controllers.services.power.wol.WakeOnLanController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PowerController {
	private static final String LOG_TAG = PowerController.class.getSimpleName();
	
	private IRController mIRController;
	private WakeOnLanController mWOLController;

	/**
	 * Future of the most recent cmdPowerOn loop; it is overwritten on each call, so a cancel
	 * reaches only the latest loop.
	 */
	Future mPowerOnFuture;
	/**
	 * Written by callers of cmdPowerOn and cmdCancelPowerOn and read by the background loop.
	 */
	boolean keepTrying = true;
	public PowerController(Context context) {
		mIRController = new IRController(context);
		mWOLController = new WakeOnLanController();
	}
	
    public boolean canPowerOn(final DeviceInstance device) {
    	// Short-circuits, so Wake-on-LAN is consulted only when infrared cannot handle this device
    	// type.
    	boolean canPowerOn = mIRController.canBePoweredOn(device.getDeviceType()) || mWOLController.canPowerOn(device); 
    	Logger.v(LOG_TAG, "canPowerOn for device with type=" + device.mFriendlyName + " =" + canPowerOn);
    	return canPowerOn;
    }
    
	public void cmdPowerOn(final DeviceInstance device, final int timeout, final ICommandCallback<Boolean> callback) {
		final long startTime = System.currentTimeMillis();
		// Reset so that an earlier cancel does not stop the new loop before its first attempt.
		keepTrying = true;
		mPowerOnFuture = AsyncManager.runInBackground(new Runnable() {

			@Override
			public void run() {
				// Keep sending power-on until the device reports on, the timeout passes or it is cancelled
				while(!device.isOn() && keepTrying) {
					// Each pass resends power-on. If both transports return false, the run ends
					// with GENERIC_ERROR instead of retrying.
					if (doPowerOn(device)) {
						long timespan = System.currentTimeMillis() - startTime;
						// Elapsed milliseconds are checked only after a successful send. For
						// example, with timeout 3000 and instant sends, passes run at about 0,
						// 1000, 2000 and 3000 ms, and the first pass measured past 3000 ms reports
						// EXCEEDED_TIMEOUT.
						if (timespan > timeout) {
							Logger.v(LOG_TAG, "onFailure");
							callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT",
							"Power on check timed out"));
							return;
						}
						try {
							// A one-second gap between attempts. An interrupt from cancel(true)
							// lands here and reports GENERIC_ERROR with the exception message, not
							// the cancelled error below.
							Thread.sleep(1000);
						} catch (Exception e) {
							callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
									e.getLocalizedMessage()));
							return;
						}

					} else {
						callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
								"DoPowerOn Failed"));
						return;
					}
				}
				// Reached after the loop exits. A cleared flag with the device still off means
				// cancelled; a device already on at start succeeds without any send.
				if (!keepTrying && !device.isOn()) {
					Logger.v(LOG_TAG, "onFailure");
					callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
							"Power on cancelled"));
					return;
				}
				Logger.v(LOG_TAG, "onSuccess");
				callback.onSuccess(true);
			}
			
		});
		
	}
	
	public void cmdCancelPowerOn() {
		Logger.v(LOG_TAG, "cmdCancelPowerOn");
		keepTrying = false;
		if (null != mPowerOnFuture) {
			// Passing true asks the Future to interrupt a loop that is sleeping between attempts.
			mPowerOnFuture.cancel(true);
		}
	}
	
	private boolean doPowerOn(DeviceInstance device) {
		Logger.v(LOG_TAG, "Calling doPowerOn ...");
		// Infrared is tried first; Wake-on-LAN is sent only when infrared returns false.
		return mIRController.powerOn(device.getDeviceType()) || mWOLController.cmdPowerOn(device);
	}
}
