/*
 * Makes start, resume and finish callable from any thread by running them only on the main thread.
 * Off the main thread, each call is wrapped in a runnable, posted through AsyncManager.runOnUI and
 * answered with false; on the main thread it goes straight to the TreeStateManager logic. From
 * start until stop, finish or failure, it also listens for local CARD_DISMISSED broadcasts and
 * stops the workflow if its card disappears while still showing.
 */
package tv.belsario.ui.workflows.states.types;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class ThreadSafeStateManager extends TreeStateManager {

    /**
     * Queued calls hold only weak references, so a pending call does not keep the manager alive;
     * if the manager is gone when the runnable runs, nothing happens.
     */
    private static class RunOnUIThreadRunnable implements Runnable {
        final WeakReference<ThreadSafeStateManager> threadSafeStateManagerWeakReference;
        final WeakReference<TreeStateManager> nextStateWeakReference;

        RunOnUIThreadRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            this.threadSafeStateManagerWeakReference = new WeakReference<>(threadSafeStateManager);
            this.nextStateWeakReference = new WeakReference<>(nextState);
        }

        @Override
        public void run() {
            // No operation
        }
    }

    private static class StartOnUIRunnable extends RunOnUIThreadRunnable {
        StartOnUIRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            super(threadSafeStateManager, nextState);
        }

        public void run() {
            ThreadSafeStateManager manager = threadSafeStateManagerWeakReference.get();
            TreeStateManager nextState = nextStateWeakReference.get();

            if (null != manager) {
                // With no next state it calls start(), not start(null), so a subclass override of
                // start(), such as UserAuthStateManager's, runs again on the main thread.
                if (null != nextState) {
                    manager.start(nextState);
                } else {
                    manager.start();
                }
            }
        }
    }

    private static class ResumeOnUIRunnable extends RunOnUIThreadRunnable {
        ResumeOnUIRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            super(threadSafeStateManager, nextState);
        }

        public void run() {
            ThreadSafeStateManager manager = threadSafeStateManagerWeakReference.get();
            TreeStateManager nextState = nextStateWeakReference.get();

            // A missing next state becomes resume(null), which is the same as resume().
            if (null != manager) manager.resume(nextState);
        }
    }

    private static class FinishOnUIRunnable extends RunOnUIThreadRunnable {
        FinishOnUIRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            super(threadSafeStateManager, nextState);
        }

        public void run() {
            ThreadSafeStateManager manager = threadSafeStateManagerWeakReference.get();
            TreeStateManager nextState = nextStateWeakReference.get();

            if (null != manager) manager.onFinish(nextState);
        }
    }

    public ThreadSafeStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    /**
     * On the main thread this reports true even when the superclass start returned false.
     */
    public boolean start(TreeStateManager nextState) {
        if (AsyncManager.isMain()) {
            super.start(nextState);
        } else {
            // False tells callers the work was deferred, so they should return without doing more.
            AsyncManager.runOnUI(new StartOnUIRunnable(this, nextState));
            return false;
        }

        return true;
    }

    public boolean resume(TreeStateManager nextState) {

        if (AsyncManager.isMain()) {
            super.resume(nextState);
        } else {
            AsyncManager.runOnUI(new ResumeOnUIRunnable(this, nextState));
            return false;
        }

        return true;
    }

    public boolean onFinish() {
        if (AsyncManager.isMain()) {
            super.onFinish();
        } else {
            // Posting null as the next state makes the deferred call onFinish(null), which
            // TreeStateManager treats the same as onFinish().
            AsyncManager.runOnUI(new FinishOnUIRunnable(this, null));
            return false;
        }

        return true;
    }

    public boolean onFinish(TreeStateManager nextState) {

        if (AsyncManager.isMain()) {
            super.onFinish(nextState);
        } else {
            AsyncManager.runOnUI(new FinishOnUIRunnable(this, nextState));
            return false;
        }

        return true;
    }

    /**
     * ModelStateManager calls this from beforeStart, and removeModelListeners unregisters the
     * receiver on stop, finish or failure; each start registers a new receiver instance.
     */
    @Override
    protected void addModelListeners() {
        super.addModelListeners();
        registerBroadcastReceiver(new CardControllerWillDisappearBroadCastReceiver(this),
                new IntentFilter("tv.belsario.action.CARD_DISMISSED"));
    }

    /**
     * Holds the manager weakly, so the registration alone does not keep it reachable; once the
     * manager is collected, a broadcast does nothing.
     */
    private static class CardControllerWillDisappearBroadCastReceiver extends BroadcastReceiver {
        private final WeakReference<ThreadSafeStateManager> threadSafeStateManagerWeakReference;

        private CardControllerWillDisappearBroadCastReceiver(ThreadSafeStateManager threadSafeStateManager) {
            this.threadSafeStateManagerWeakReference = new WeakReference<>(threadSafeStateManager);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThreadSafeStateManager manager = threadSafeStateManagerWeakReference.get();

            if (null != manager) {
                manager.cardControllerWillDisappear();
            }
        }
    }

    private void cardControllerWillDisappear() {
        // If we get the dismissed callback and we are still in a showing state, then the
        // card controller went away under us.  We need to stop the workflow.
        if (null != view && cardSubState == CardState.SHOWING) {
            Logger.d(LOG_TAG, "Stopping because card controller was dismissed");
            // Finishing with a StopStateManager as the next state makes ancestor
            // ParentStateManagers finish too, rather than resume the workflow.
            onFinish(new StopStateManager(this));
        }
    }
}
