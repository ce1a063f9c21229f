/*
 * Tracks a state's lifecycle in subState and logs each change. start, resume and pause always move
 * to their state, while stop, finish and failure act only from the allowed states and report false
 * otherwise. Subclasses extend the before* hooks and act only when the superclass call returned
 * true.
 */
package tv.belsario.ui.workflows.states.types;

import androidx.annotation.VisibleForTesting;

import tv.belsario.utils.Logger;

//
// Base class for all states, usually used via
// ModelStateManager or its subclasses.
//
public abstract class BaseStateManager {
    /**
     * Shared tag, so every lifecycle change is logged under one name, while LOG_TAG carries the
     * concrete subclass name.
     */
    public static final String BASE_LOG_TAG = BaseStateManager.class.getSimpleName();
    protected final String LOG_TAG = this.getClass().getSimpleName();


    @VisibleForTesting
    public enum State {
        IDLE, STARTED, RESUMED, PAUSED, STOPPED, FINISHED, FAILED;

        @Override
        public String toString() {
            // Right-aligns names to 16 columns so log lines line up; IDLE becomes twelve spaces
            // then IDLE, and any longer name would be cut to 16 characters.
            final int PAD_LEN = 16;
            return String.format("%" + PAD_LEN + "s", name().substring(0, Math.min(name().length(), PAD_LEN)));
        }
    }

    public String stateName = this.getClass().getSimpleName();
    public State subState = State.IDLE;

    public void setSubState(State subState) {
        this.subState = subState;
        Logger.d(BASE_LOG_TAG, String.format("%s %s", this.subState.toString(), getStateNameString()));
    }

    public String getStateNameString() {
        // Left-aligns the state name in 30 columns and cuts longer names, so the padded sub-state
        // and the name form aligned log columns.
        final int PAD_LEN = 30;
        return String.format("%-" + PAD_LEN + "s", stateName.substring(0, Math.min(stateName.length(), PAD_LEN)));
    }

    public boolean isStateStartedOrResumed() {
        return subState == State.STARTED || subState == State.RESUMED;
    }

    public boolean isStateStartedOrResumedOrStopped() {
        return isStateStartedOrResumed() || subState == State.STOPPED;
    }

    public boolean isStateStartedOrPausedOrStopped() {
        return subState == State.STARTED || subState == State.PAUSED || subState == State.STOPPED;
    }

    protected boolean beforeStart() {
        setSubState(State.STARTED);
        return true;
    }

    public boolean start() {
        return beforeStart();
    }

    protected boolean beforeResume() {
        setSubState(State.RESUMED);
        return true;
    }

    public boolean resume() {
        return beforeResume();
    }

    protected boolean beforePause() {
        setSubState(State.PAUSED);
        return true;
    }

    public boolean pause() {
        return beforePause();
    }

    /**
     * Only STARTED or RESUMED can stop; from IDLE, PAUSED or an end state this returns false and
     * nothing changes.
     */
    protected boolean beforeStop() {
        if (isStateStartedOrResumed()) {
            setSubState(State.STOPPED);
            return true;
        }
        return false;
    }

    public boolean stop() {
        return beforeStop();
    }

    protected boolean beforeOnFinish() {
        // STOPPED is accepted here, so a stopped state can still be marked FINISHED.
        if (isStateStartedOrResumedOrStopped()) {
            setSubState(State.FINISHED);
            return true;
        }
        return false;
    }

    public boolean onFinish() {
        return beforeOnFinish();
    }

    protected boolean beforeOnFailure() {
        // Unlike finish, a STOPPED state cannot move to FAILED.
        if (isStateStartedOrResumed()) {
            setSubState(State.FAILED);
            return true;
        }
        return false;
    }

    public boolean onFailure() {
        return beforeOnFailure();
    }
}
