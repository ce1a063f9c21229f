package tv.belsario.config.api;

/**
 * Where the loaded config came from.
 */
public enum ConfigMode {
    // No config loaded
    NO_CONFIG_MODE,
    // The config kept from an earlier fetch
    CACHED_CONFIG_MODE,
    // Fetched from the config server in this run
    CLOUD_CONFIG_MODE
}
