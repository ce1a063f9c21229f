package tv.belsario.api;

/**
 * Options of one smartPlay request.
 */
public class SmartPlayOptions {

    public boolean isFromSmartNotification = false;

    // Never null: metrics switch on it
    public SmartPlayCardVisibility smartPlayCardVisibility = SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration;

    public SmartPlayOptions() {
    }
}
