package tv.belsario.config.api;

/**
 * What the receiver app on a TV is ("targetAppType" of a screen device config): the app's own
 * receiver, the Belsario VGA receiver, or a receiver that hosts applets.
 */
public enum TargetAppType {
    APP,
    VGA,
    RECEIVER_WITH_APPLETS
}
