package tv.belsario.api;

/**
 * Decides whether the current user may play a video.
 */
public interface IAuthorizationAdapter {

    boolean isUserAuthorizedToPlay(Object appVideo);
}
