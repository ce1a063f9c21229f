package tv.belsario.config.api.ui;

import androidx.annotation.Nullable;

/**
 * A value of the UI config that may be unset; unset is a null value.
 */
public class UIConfigValue<T> {

    @Nullable private final T value;

    public UIConfigValue(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    public T getValueOrDefault(T defaultValue) {
        return null != value ? value : defaultValue;
    }
}
