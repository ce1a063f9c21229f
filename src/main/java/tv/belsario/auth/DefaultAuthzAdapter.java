/*
 * Treats the user as allowed to play any video whenever the authentication adapter returns a
 * non-null status.
 */
package tv.belsario.auth;

import tv.belsario.api.IAuthorizationAdapter;
import tv.belsario.api.BelsarioContext;

public class DefaultAuthzAdapter implements IAuthorizationAdapter {

    @Override
    public boolean isUserAuthorizedToPlay(Object appVideoObject) {
        return null != BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus();
    }
}
