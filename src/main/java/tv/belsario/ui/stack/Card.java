package tv.belsario.ui.stack;

/**
 * Each constant's name() is the storage key CardStatManager uses, so renaming a constant loses its
 * stored timestamp.
 */
public enum Card {
    // Default
    UNKNOWN,
    // Any card
    ANY,
    // CastIntro vUI
    CAST_INTRODUCTION,
    // Smart Install vUI
    SMART_INSTALL,
    // Finding device vUI
    FINDING_DEVICE,
    // Contains list of discovered devices
    DEVICE_SELECTION,
    // Pairing vUI
    PAIRING,
    // Manual app install vUI
    MANUAL_APP_INSTALL,
    // App install vUI
    APP_INSTALL,
    // Device status vUI
    DEVICE_STATUS,
    // Video Player
    PLAYER,
    // Unextended video player
    UNEXTENDED_PLAYER
}
