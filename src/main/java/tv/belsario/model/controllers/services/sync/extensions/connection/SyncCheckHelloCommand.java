/*
 * Checks that the channel peer answers by sending a hello request and then waiting for any
 * incoming message. action() registers the command as a receiver on the client, sends the request
 * and schedules one resend after 2000 ms on the UI thread. The first message received while active
 * reports success. stop() then unregisters the command, drops the callback and cancels the pending
 * resend.
 */
package tv.belsario.model.controllers.services.sync.extensions.connection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SyncCheckHelloCommand extends Command<Boolean> implements SyncMessageEmitter.SyncMessageReceiver {

    private BaseSyncClient mSyncClient;
    private boolean mIsActive;
    private ICommandCallback<Boolean> mCallback;
    private Runnable mDelayedHelloTask;

    public SyncCheckHelloCommand(BaseSyncClient syncClient) {
        super();

        mSyncClient = syncClient;
    }
    
    protected void action(ICommandCallback<Boolean> callback) {
        
        Logger.d(LOG_TAG, "Running check hello command on channel " + mSyncClient.getSyncChannelId());

        mCallback = callback;
        
        // Registering before sending means a reply that arrives at once is not missed.
        start();

        mSyncClient.hello("req");     

        // The task field is set under the command's lock, the same lock the synchronized
        // resetDelayedHelloTask() uses to clear it.
        synchronized (this) {
            mDelayedHelloTask = new SendHelloTimerTask(mSyncClient);
            AsyncManager.runOnUIDelayed(mDelayedHelloTask, 2000);

        }

    }

    /* Registers this command as a receiver; any message received while active counts as a successful hello. */
    private void start() {
        mIsActive = true;
        mSyncClient.addReceiver(this);
    }

    @Override
    public void cancel() {
        super.cancel();
        stop();
    }

    private void stop() {
        mIsActive = false;
        mSyncClient.removeReceiver(this);
        mCallback = null;
        resetDelayedHelloTask();
    }
    
    private synchronized void resetDelayedHelloTask() {
        
        if (null != mDelayedHelloTask) {
            AsyncManager.cancelUIRunnable(mDelayedHelloTask);
            mDelayedHelloTask = null;
        }

    }
    
    public void onReceive(SyncMessage msg) {
        
        Logger.d(LOG_TAG, String.format("Got message on channel = %s while waiting for hello response %s", mSyncClient.getSyncChannelId(), msg.toString()));
        if (mIsActive) {
            // Success is reported before stop(), because stop() nulls mCallback. Clearing
            // mIsActive keeps a second message from reporting again.
            mCallback.onSuccess(true);
            stop();
        }

    }

    /* Task that resends the hello request; holds the client weakly so the task does not keep it alive. */
    private static class SendHelloTimerTask implements Runnable {
        private final WeakReference<BaseSyncClient> syncClientWeakReference;

        SendHelloTimerTask(BaseSyncClient syncClient) {
            syncClientWeakReference = new WeakReference<>(syncClient);
        }

        @Override
        public void run() {
            final BaseSyncClient syncClient = syncClientWeakReference.get();

            // If the client has already been collected, no resend is made.
            if (null != syncClient) {
                syncClient.hello("req");
            }
        }

    }

}
