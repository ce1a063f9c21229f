/*
 * Holds the SDK configuration: a production flag plus an optional layout config, authentication
 * and authorization adapters, and custom metrics attributes. Instances come only from the nested
 * Builder, since the constructor is private, and the builder writes fields directly on the one
 * object it will return. The public setters on the outer class can still change that object after
 * build(), so every holder of the same reference sees each later change.
 */
package tv.belsario.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class BelsarioOptions {
    private boolean isProduction;
    private LayoutsConfig layoutsConfig;
    private IAuthenticationAdapter authenticationAdapter;
    private IAuthorizationAdapter authorizationAdapter;
    private JSONObject customMetricsAttributes;

    /**
     * Production is on by default, so an options object built without enableProduction(false)
     * reports isProduction() as true.
     */
    private BelsarioOptions() {
        // constructor must be hidden
        this.isProduction = true;
    }

    public void enableProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }

    public boolean isProduction() {
        return isProduction;
    }

    public void setLayoutsConfig(@NonNull LayoutsConfig layoutsConfig) {
        this.layoutsConfig = layoutsConfig;
    }

    @Nullable
    public LayoutsConfig getLayoutsConfig() {
        return layoutsConfig;
    }

    public void setAuthenticationAdapter(@NonNull IAuthenticationAdapter authenticationAdapter) {
        this.authenticationAdapter = authenticationAdapter;
    }

    @Nullable
    public IAuthenticationAdapter getAuthenticationAdapter() {
        return authenticationAdapter;
    }

    public void setAuthorizationAdapter(@NonNull IAuthorizationAdapter authorizationAdapter) {
        this.authorizationAdapter = authorizationAdapter;
    }

    @Nullable
    public IAuthorizationAdapter getAuthorizationAdapter() {
        return authorizationAdapter;
    }

    public void setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        this.customMetricsAttributes = customMetricsAttributes;
    }

    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    /**
     * Fills in a single BelsarioOptions that the private constructor makes. This class and the
     * public setters on BelsarioOptions are the only ways to set its fields.
     */
    public static class Builder {

        @NonNull
        private final BelsarioOptions options;

        /**
         * Allocates the single options object up front, so each builder call changes it in place
         * rather than collecting values for later.
         */
        public Builder() {
            options = new BelsarioOptions();
        }

        @NonNull
        public Builder enableProduction(boolean isProduction) {
            options.isProduction = isProduction;
            return this;
        }

        @NonNull
        public Builder setLayoutsConfig(@NonNull LayoutsConfig layoutsConfig) {
            options.layoutsConfig = layoutsConfig;
            return this;
        }

        @NonNull
        public Builder setAuthenticationAdapter(@NonNull IAuthenticationAdapter adapter) {
            options.authenticationAdapter = adapter;
            return this;
        }

        @NonNull
        public Builder setAuthorizationAdapter(@NonNull IAuthorizationAdapter adapter) {
            options.authorizationAdapter = adapter;
            return this;
        }

        @NonNull
        public Builder setCustomMetricsAttributes(@NonNull JSONObject attributes) {
            options.customMetricsAttributes = attributes;
            return this;
        }

        /**
         * Hands back the builder's own instance, not a copy: calling build() twice returns the
         * same object, and builder calls made after build() change the object already returned.
         */
        @NonNull
        public BelsarioOptions build() {
            return options;
        }
    }

}
