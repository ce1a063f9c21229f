/*
 * Checks in stages whether the controller's device and app respond, reporting through the command
 * callback. action reads the controller's responsiveness level and picks where the chain starts:
 * at the device-responsive level it asks whether the device responds, then whether the app is
 * installed; at the specific-app level it goes straight to asking whether the app is running. Each
 * stage either calls the next stage or ends the chain through the shared mCallback field, which
 * the stage nulls after delivering so later answers find nothing to report to.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Checks the device in stages and delivers at most one result: each delivery clears mCallback, and
 * any later response is ignored.
 */
public class AppStatusCheckCommand extends Command<Boolean> {
    /**
     * Weak, so a pending check does not keep the controller alive.
     */
    private final WeakReference<DeviceController> mController;

    /**
     * Shared by every stage's anonymous callback, which may run on other threads; volatile makes
     * the null written after a delivery visible to them.
     */
    private volatile ICommandCallback<Boolean> mCallback;

    public AppStatusCheckCommand(DeviceController controller) {
        mController = new WeakReference<>(controller);
    }

    @Override
    protected void action(ICommandCallback<Boolean> callback) {

        // With no callback there is nobody to report to, so no device query is made.
        if (callback == null) {
            return;
        }

        // Stored here so the stage callbacks, which only see the field, can report the final
        // result.
        mCallback = callback;

        // The level is read again in checkIsAppRunning, so the same level also decides whether the
        // running query is made.
        int checkLevel = mController.get().getResponsivenessCheckLevel();

        Logger.v(LOG_TAG, "\n----------------------------------");

        // level 3: device check, level 1: app check
        if (checkLevel == AbstractDeviceController.CAN_CHECK_IF_DEVICE_IS_RESPONSIVE) {
            Logger.v(LOG_TAG, "Checking if device is responding");
            checkIsDeviceResponding();
        } else if (checkLevel == AbstractDeviceController.CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING) {
            Logger.v(LOG_TAG, "Checking if app is running");
            checkIsAppRunning();
        } else if (mCallback != null) {
            Logger.d(LOG_TAG, "Not checking app status, check level = " + mController.get().getResponsivenessCheckLevel());
            mCallback.onSuccess(true);
            mCallback = null;
        }
    }

    private void checkIsDeviceResponding() {
        // A true answer moves on to the installed check; a false answer and a failure both end the
        // chain here.
        mController.get().isAnyAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isDeviceResponding) {
                if (isDeviceResponding) {
                    Logger.d(LOG_TAG, "Device is responding");
                    // Installation is checked only after the device has answered.
                    checkIsAppInstalled();
                } else {
                    if (null != mCallback) {
                        Logger.d(LOG_TAG, "Device not responding");
                        // A false answer is turned into a GENERIC_ERROR, while onFailure below
                        // passes the controller's own error through unchanged.
                        mCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Device is not responding"));
                        mCallback = null;
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (null != mCallback) {
                    Logger.d(LOG_TAG, "Device is not responding");
                    mCallback.onFailure(error);
                    mCallback = null;
                }
            }
        });
    }

    private void checkIsAppInstalled() {
        // Reached only after the device answered true, so only at the device-responsive level.
        mController.get().isAppInstalled(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppInstalled) {
                if (isAppInstalled) {
                    Logger.d(LOG_TAG, "App is installed");
                    // At the device-responsive level this ends in the success branch below, since
                    // the running query is made only at the specific-app level.
                    checkIsAppRunning();
                } else {
                    if (null != mCallback) {
                        Logger.d(LOG_TAG, "App is not installed");
                        mCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not installed"));
                        mCallback = null;
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (null != mCallback) {
                    Logger.d(LOG_TAG, "App is not installed");
                    mCallback.onFailure(error);
                    mCallback = null;
                }
            }
        });
    }

    /**
     * Entered from action at the specific-app level and from the installed check at the
     * device-responsive level.
     */
    private void checkIsAppRunning() {
        // The running check only queries the device at level 1. At level 3 the chain ends here
        // with success once the app is installed.
        if (mController.get().getResponsivenessCheckLevel() == AbstractDeviceController.CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING) {
            mController.get().isAppRunning(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isAppRunning) {
                    if (isAppRunning) {
                        if (null != mCallback) {
                            Logger.d(LOG_TAG, "App is running");
                            mCallback.onSuccess(true);
                            mCallback = null;
                        }
                    } else {
                        if (null != mCallback) {
                            Logger.d(LOG_TAG, "App is not running");
                            // A running answer of false counts as a failure, so the caller cannot
                            // tell a stopped app from a query error except by the error passed.
                            mCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                            mCallback = null;
                        }
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    if (null != mCallback) {
                        Logger.d(LOG_TAG, "App is not running");
                        mCallback.onFailure(error);
                        mCallback = null;
                    }

                }
            });
        } else {
            // For example, at the device-responsive level a device answering true and an installed
            // answer of true arrive here and report true.
            if (null != mCallback) {
                Logger.d(LOG_TAG, "Not checking if app is running, check level = " + mController.get().getResponsivenessCheckLevel());
                mCallback.onSuccess(true);
                mCallback = null;
            }
        }
    }




}
