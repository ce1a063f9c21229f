package tv.belsario.config.api;

/**
 * Which config server the SDK talks to; each has its own base URL setting in ConfigManager.
 */
public enum URLMode {
    PRODUCTION,
    STAGING
}
