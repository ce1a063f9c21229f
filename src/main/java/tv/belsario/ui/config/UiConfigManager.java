package tv.belsario.ui.config;

import android.content.Context;

import androidx.annotation.NonNull;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.source.AbstractUiConfigSource;
import tv.belsario.ui.config.source.CloudUiConfigSource;
import tv.belsario.ui.config.source.DefaultUiConfigSource;
import tv.belsario.ui.config.source.EnrichedTextUiConfigSource;
import tv.belsario.ui.config.source.LegacyCloudUiConfigSource;
import tv.belsario.ui.config.source.LocalApiUiConfigSource;
import tv.belsario.ui.config.source.UiConfigSource;

/**
 * The ui config every part of the SDK reads. It answers from a chain of sources, each one over
 * the one it falls back to: default, then the app's LayoutsConfig, then the cloud UI config (the
 * flat form, then the sectioned form), and the text enrichment outermost.
 */
public final class UiConfigManager extends AbstractUiConfigSource {

    private static UiConfigManager sInstance;

    private UiConfigSource source;
    private LayoutsConfig sourceLayoutsConfig;
    private Context sourceContext;

    public static synchronized UiConfigManager getInstance() {
        if (null == sInstance) {
            sInstance = new UiConfigManager();
        }
        return sInstance;
    }

    private UiConfigManager() {
        super(null);
    }

    /**
     * Built on first use, since BelsarioUi asks for this manager before the SDK has a context, and
     * built again when the app gives a new LayoutsConfig or the context arrives.
     */
    @NonNull
    @Override
    protected synchronized UiConfigSource getFallback() {
        LayoutsConfig layoutsConfig = BelsarioUi.getLayoutsConfig();
        Context context = BelsarioContext.getInstance().getApplicationContext();

        if (null == source || layoutsConfig != sourceLayoutsConfig || context != sourceContext) {
            UiConfigSource localApiSource = new LocalApiUiConfigSource(new DefaultUiConfigSource(), layoutsConfig);
            UiConfigSource legacyCloudSource = new LegacyCloudUiConfigSource(localApiSource, ConfigManager.getInstance());
            UiConfigSource cloudSource = new CloudUiConfigSource(legacyCloudSource, ConfigManager.getInstance());
            source = new EnrichedTextUiConfigSource(cloudSource, context);
            sourceLayoutsConfig = layoutsConfig;
            sourceContext = context;
        }
        return source;
    }
}
