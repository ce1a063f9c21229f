package tv.belsario.config.api;

/**
 * Thrown when a config value is asked for while no config is loaded (none fetched or kept yet).
 */
public class ConfigDBException extends Exception {

    public ConfigDBException(String message) {
        super(message);
    }
}
