package tv.belsario.config.api;

/**
 * Mode the cloud config gives the SDK for the app ("sdkMode"; ACTIVE when the config leaves it
 * out). INACTIVE until a config fetch succeeds.
 */
public enum SDKMode {
    ACTIVE,
    INACTIVE
}
