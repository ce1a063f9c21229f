package tv.belsario.api;

/**
 * Whether SmartPlay shows its device selection card.
 */
public enum SmartPlayCardVisibility {
    SmartPlayCardVisibilityShowHideBasedOnConfiguration,
    SmartPlayCardVisibilityForceShow,
    SmartPlayCardVisibilityForceHide
}
