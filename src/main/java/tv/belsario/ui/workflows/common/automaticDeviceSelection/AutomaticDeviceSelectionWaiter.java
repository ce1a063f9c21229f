/*
 * Waits a bounded number of seconds for DeviceCache to offer a device that fits the current
 * policy. A scheduled timeout and a local broadcast receiver for cache changes both lead to
 * finishWaitingWithDevice. That method stops both sources and reports to the callback on the UI
 * thread, with null on timeout. Call startWaitingWithTime once, then stopWaiting, which the owner
 * also calls from its cleanup hooks.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class AutomaticDeviceSelectionWaiter {

  private static final String LOG_TAG = AutomaticDeviceSelectionWaiter.class.getSimpleName();

  /**
   * The same receiver instance must be passed to register and to unregister, so it is kept in a
   * field.
   */
  private BroadcastReceiver deviceChangedBroadcast = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
      onDeviceChange();
    }
  };

  /**
   * Null until startTimer runs, hence the null check in stopTimer.
   */
  private Future<?> automaticDeviceSelectionWaitTimer;
  private IAutomaticDeviceSelectionWaiter automaticDeviceSelectionWaiter;

  public AutomaticDeviceSelectionWaiter(IAutomaticDeviceSelectionWaiter waiter) {
    this.automaticDeviceSelectionWaiter = waiter;
  }

  /**
   * The timer is scheduled before the observer is added, because addObserver checks the cache at
   * once and may finish the wait right away.
   */
  public void startWaitingWithTime(Long waitTimeInSeconds) {
    startTimer(waitTimeInSeconds);
    addObserver();
  }

  private void startTimer(Long waitTimeInSeconds) {
    automaticDeviceSelectionWaitTimer =
        AsyncManager.scheduleTask(new Runnable() {
          @Override
          public void run() {
            AutomaticDeviceSelectionWaiter.this.finishWaiting();
          }
        }, waitTimeInSeconds, TimeUnit.SECONDS);
  }

  private void addObserver() {
    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
        .registerReceiver(deviceChangedBroadcast,
            new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    // The current cache is checked immediately, so devices found before registration are not
    // missed.
    onDeviceChange();
  }

  public void stopWaiting() {
    stopTimer();
    removeObserver();
  }

  private void stopTimer() {
    if (null != this.automaticDeviceSelectionWaitTimer) {
      // cancel(true) also interrupts the timeout task if it has already started running.
      this.automaticDeviceSelectionWaitTimer.cancel(true);
    }
  }

  private void removeObserver() {
    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
        .unregisterReceiver(deviceChangedBroadcast);
  }

  private void onDeviceChange() {

    Logger.d(LOG_TAG, "onDeviceChange Called");

    ArrayList<DeviceInstance> onlineDevices = DeviceCache.getInstance().getAllowedDeviceList();

    // if there is no device available, return
    if (onlineDevices.size() == 0)
      return;

    AutomaticDeviceSelectionState automaticDeviceSelectionState =
        automaticDeviceSelectionWaiter.getAutomaticDeviceSelectionState();

    // With None policy, any allowed device ends the wait
    if (automaticDeviceSelectionState.policy() == AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None) {
      Logger.v(LOG_TAG,
          "invoke finishWaiting as we got one allowed device when policy is set to None");
      finishWaiting();
      return;
    }

    // Reruns the policy on the current list, which updates the state object shared with the
    // manager.
    automaticDeviceSelectionState.doAutomaticDeviceSelection();

    if (null != automaticDeviceSelectionState.getAutomaticallySelectedDeviceInstance()) {
      Logger.v(LOG_TAG,
          "invoke finishWaiting as the device found for the specified policy");
      finishWaitingWithDevice(automaticDeviceSelectionState.getAutomaticallySelectedDeviceInstance());
    } else {
      Logger.v(LOG_TAG,
          "device not found based on the set policy, wait for the next device");
    }
  }

  private void finishWaiting() {
    // Timeout path: reports with no device.
    finishWaitingWithDevice(null);
  }

  private void finishWaitingWithDevice(final DeviceInstance deviceInstance) {
    // Stopping first keeps the timer and the receiver from firing again while the UI callback is
    // pending.
    stopWaiting();

    // The timer and the broadcast can arrive outside the UI thread, so the callback is posted to
    // it.
    AsyncManager.runOnUI(new Runnable() {
      @Override
      public void run() {
        if (null != automaticDeviceSelectionWaiter) {
          automaticDeviceSelectionWaiter.didFinishWithDevice(deviceInstance);
        }
      }
    });
  }
}
