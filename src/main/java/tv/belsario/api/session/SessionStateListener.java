package tv.belsario.api.session;

/**
 * Told of each change of the session state (SessionState values).
 */
public interface SessionStateListener {

    void onSessionStateChanged(int newState);
}
