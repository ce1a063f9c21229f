package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

/**
 * An asynchronous action with retries and a timeout.
 *
 * execute() runs action(); a failure, or an attempt that does not call back within the timeout
 * (per attempt, on the UI thread), runs action() again on the same instance until the retries are
 * used up. The outcome reaches the callback once; late results of an earlier attempt are dropped.
 * cancel() drops the outcome.
 */
public abstract class Command<T> {

    protected final String LOG_TAG = getClass().getSimpleName();

    private int mRetries;
    private long mTimeout;
    private int mAttempt;
    private Attempt mCurrent;
    private ICommandCallback<T> mCallback;

    protected abstract void action(ICommandCallback<T> callback);

    /* Number of extra attempts after the first fails. */
    public Command<T> setRetries(int retries) {
        mRetries = retries;
        return this;
    }

    /* Timeout of each attempt in ms; 0 waits forever. */
    public Command<T> setTimeout(long timeoutMs) {
        mTimeout = timeoutMs;
        return this;
    }

    public void execute(ICommandCallback<T> callback) {
        synchronized (this) {
            mCallback = callback;
            mAttempt = 0;
        }
        runAttempt();
    }

    public synchronized void cancel() {
        mCallback = null;
        if (null != mCurrent) {
            mCurrent.finish();
            mCurrent = null;
        }
    }

    private void runAttempt() {
        Attempt attempt = new Attempt();
        synchronized (this) {
            if (null == mCallback) return;
            mCurrent = attempt;
            if (mTimeout > 0) {
                AsyncManager.runOnUIDelayed(attempt, mTimeout);
            }
        }
        action(attempt);
    }

    private void onAttemptDone(Attempt attempt, boolean success, T result, BelsarioError error) {
        ICommandCallback<T> callback;
        synchronized (this) {
            if (attempt != mCurrent || null == mCallback) return;
            if (!success && mAttempt < mRetries) {
                mAttempt++;
                Logger.d(LOG_TAG, "Retry " + mAttempt + "/" + mRetries + " after " + error);
                callback = null;
            } else {
                callback = mCallback;
                mCallback = null;
                mCurrent = null;
            }
        }
        if (null == callback) {
            runAttempt();
        } else if (success) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(error);
        }
    }

    /* One run of action(): its callback and its timeout. */
    private class Attempt implements ICommandCallback<T>, Runnable {
        private boolean mDone;

        synchronized boolean finish() {
            if (mDone) return false;
            mDone = true;
            AsyncManager.cancelUIRunnable(this);
            return true;
        }

        @Override
        public void onSuccess(T result) {
            if (finish()) onAttemptDone(this, true, result, null);
        }

        @Override
        public void onFailure(BelsarioError error) {
            if (finish()) onAttemptDone(this, false, null, error);
        }

        @Override
        public void run() {
            if (finish()) onAttemptDone(this, false, null,
                    BelsarioError.newError("EXCEEDED_TIMEOUT", LOG_TAG + " timed out after " + mTimeout + " ms"));
        }
    }
}
