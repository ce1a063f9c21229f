package tv.belsario.model.controllers.services.common;

/**
 * State of an application on a device. DIAL replies name running, stopped, hidden or installable;
 * MSF replies give running, stopped or not available. INVALID means no state is known.
 */
public enum AppState {
    INVALID,
    RUNNING,
    STOPPED,
    HIDDEN,
    INSTALLABLE,
    NOT_AVAILABLE
}
