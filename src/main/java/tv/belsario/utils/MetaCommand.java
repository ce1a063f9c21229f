package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

/**
 * Runs a command again after each failure until it succeeds or the retries are used up, all within
 * an overall timeout (setTimeout here is the total; each run keeps the inner command's own timeout).
 * cancel() stops it without a callback.
 */
public class MetaCommand extends Command<Boolean> {

    private final Command mCommand;
    private long mTotalTimeout;
    private ICommandCallback<Boolean> mCallback;

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ICommandCallback<Boolean> callback = take();
            if (null == callback) return;
            stop();
            callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", LOG_TAG + " timed out after " + mTotalTimeout + " ms"));
        }
    };

    public MetaCommand(Command command) {
        mCommand = command;
    }

    @Override
    public Command<Boolean> setTimeout(long totalTimeoutMs) {
        mTotalTimeout = totalTimeoutMs;
        return this;
    }

    @Override
    public void execute(ICommandCallback<Boolean> callback) {
        synchronized (this) {
            mCallback = callback;
        }
        if (mTotalTimeout > 0) {
            AsyncManager.runOnUIDelayed(mTimeoutTask, mTotalTimeout);
        }
        super.execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                ICommandCallback<Boolean> callback = take();
                if (null != callback) callback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                ICommandCallback<Boolean> callback = take();
                if (null != callback) callback.onFailure(error);
            }
        });
    }

    @Override
    public void cancel() {
        take();
        stop();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void action(ICommandCallback<Boolean> callback) {
        mCommand.execute(callback);
    }

    private synchronized ICommandCallback<Boolean> take() {
        ICommandCallback<Boolean> callback = mCallback;
        mCallback = null;
        AsyncManager.cancelUIRunnable(mTimeoutTask);
        return callback;
    }

    private void stop() {
        super.cancel();
        mCommand.cancel();
    }
}
