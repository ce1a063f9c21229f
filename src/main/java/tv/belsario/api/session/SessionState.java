package tv.belsario.api.session;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds int constants only. The private constructor below prevents instances.
 */
public class SessionState {

    /**
     * No Belsario screens known to be present.
     */
    public static final int NO_DEVICES_AVAILABLE = 1;

    /**
     * Belsario screen(s) available. However, not connected.
     */
    public static final int NOT_CONNECTED = 2;

    /**
     * Establishing connection to a Belsario screen.
     */
    public static final int CONNECTING = 3;

    /**
     * Connected to a Belsario screen.
     */
    public static final int CONNECTED = 4;

    /**
     * With SOURCE retention this annotation only guides lint checks. Any int can still be passed
     * at runtime.
     */
    @IntDef(value = {NO_DEVICES_AVAILABLE, NOT_CONNECTED, CONNECTING, CONNECTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    private SessionState() {
        // Private
    }

    /**
     * Returns a printable string of the session state
     *
     * @param state the state to be printed
     * @return A printable representation of state
     */
    public static String toString(@State int state) {
        switch (state) {
            case NO_DEVICES_AVAILABLE:
                return "No devices available";
            case CONNECTED:
                return "Connected";
            case CONNECTING:
                return "Connecting";
            case NOT_CONNECTED:
                return "Not connected";
            default:
                // Any value outside the four constants, including 0, gives this text instead of
                // throwing.
                return "Unsupported state";
        }
    }

}
