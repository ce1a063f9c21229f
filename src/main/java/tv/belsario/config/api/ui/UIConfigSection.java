package tv.belsario.config.api.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A JSON object of the UI config; an absent object reads as empty.
 */
class UIConfigSection {
    @NonNull final JSONObject json;

    UIConfigSection(@Nullable JSONObject json) {
        this.json = null != json ? json : new JSONObject();
    }

    @NonNull UIConfigValue<Boolean> getBoolean(@NonNull String key) {
        return new UIConfigValue<>(json.isNull(key) ? null : json.optBoolean(key));
    }

    @NonNull UIConfigValue<Integer> getInteger(@NonNull String key) {
        return new UIConfigValue<>(json.isNull(key) ? null : json.optInt(key));
    }

    @NonNull UIConfigValue<String> getString(@NonNull String key) {
        return new UIConfigValue<>(json.isNull(key) ? null : json.optString(key));
    }
}
