package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

/**
 * Runs a command again after each failure, waiting longer before each retry: multiplier x 1 s,
 * doubling up to multiplier x 8 s. setTimeout is the timeout of each run of the inner command.
 */
public class ExponentialRetriesCommand<T> extends Command<T> {

    private final Command mCommand;
    private int mRetryDelayMultiplier = 1;
    private int mRun;

    public ExponentialRetriesCommand(Command command) {
        mCommand = command;
    }

    public void setRetryDelayMultiplier(int multiplier) {
        mRetryDelayMultiplier = multiplier;
    }

    @Override
    public Command<T> setTimeout(long timeoutMs) {
        mCommand.setTimeout(timeoutMs);
        return this;
    }

    @Override
    public void execute(ICommandCallback<T> callback) {
        mRun = 0;
        super.execute(callback);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void action(final ICommandCallback<T> callback) {
        long delay = 0 == mRun ? 0 : (mRetryDelayMultiplier * 1000L) << Math.min(mRun - 1, 3);
        mRun++;
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                mCommand.execute(callback);
            }
        }, delay);
    }
}
