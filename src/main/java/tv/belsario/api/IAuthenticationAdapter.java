package tv.belsario.api;

import android.app.Activity;

/**
 * Implemented by the host app for videos that need a signed-in user.
 */
public interface IAuthenticationAdapter {

    /**
     * @return the app's user status object, or null when no user is signed in
     */
    Object getUserAuthenticationStatus();

    /**
     * Starts the app's own sign-in; the app calls BelsarioContext.onUserAuthCompleted when done.
     */
    void startUserAuthentication(Activity activity);
}
