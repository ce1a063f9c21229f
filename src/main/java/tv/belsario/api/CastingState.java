package tv.belsario.api;

/**
 * State shown by the cast icon.
 */
public enum CastingState {
    DEACTIVATED,
    UNAVAILABLE,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
