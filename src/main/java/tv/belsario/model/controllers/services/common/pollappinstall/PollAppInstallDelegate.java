package tv.belsario.model.controllers.services.common.pollappinstall;

import java.util.concurrent.TimeUnit;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Polls the delegator once a second until its app is installed or more than MAX_TRIES polls have
 * failed. Each poll starts a second after the previous one answered. The result is delivered on
 * the UI thread.
 */
public class PollAppInstallDelegate {

    private static final String LOG_TAG = PollAppInstallDelegate.class.getSimpleName();

    private static final int MAX_TRIES = 180;
    private static final long POLL_INTERVAL_MS = 1000;

    private IPollAppInstallDelegator mDelegator;

    public PollAppInstallDelegate(IPollAppInstallDelegator delegator) {
        mDelegator = delegator;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked for app with id = " + mDelegator.getAppID());
        AsyncManager.runInBackground(new PollAppInstallTask(commandCallback));
    }

    private final class PollAppInstallTask implements Runnable {

        private final ICommandCallback<Boolean> mCallback;
        private int mTries = 0;

        PollAppInstallTask(ICommandCallback<Boolean> callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            mDelegator.cmdIsAppAvailable(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isInstalled) {
                    if (isInstalled) {
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onSuccess(true);
                            }
                        });
                    } else {
                        // A poll that answers "not installed" counts as a failed try
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onIsAppAvailableFailure();
                }
            });
        }

        private void onIsAppAvailableFailure() {
            mTries++;

            if (mTries > MAX_TRIES) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for installed app availability"));
                    }
                });
            } else {
                Logger.d(LOG_TAG, "Polling for app with id = " + mDelegator.getAppID() + "; retry = " + mTries + " prev call failed");
                AsyncManager.scheduleTask(this, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        }
    }
}
