package tv.belsario.ui;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.factory.UiCardsFactory;
import tv.belsario.ui.stack.UiStackManager;
import tv.belsario.ui.workflows.UiWorkflowManager;

/**
 * {@link BelsarioUi} is a static configuration class used internally by the Belsario SDK to maintain
 * and distribute configuration to the Belsario UI. Apps may modify the configuration by calling
 * {@link BelsarioUi#updateConfig(LayoutsConfig)} to override the default layout.
 */
public final class BelsarioUi {

    private static LayoutsConfig mLayoutsConfig;
    private static final UiStackManager mStackManager;
    private static UiWorkflowManager mWorkflowManager;
    private static UiCardsFactory mCardsFactory;

    static {
        // The static block runs once when the class loads. Calling updateConfig here gives the
        // @NonNull getters a value before any app call.
        mStackManager = new UiStackManager();
        updateConfig(LayoutsConfig.getDefaultLayoutForBelsarioFutura());
    }

    @NonNull
    public static LayoutsConfig getLayoutsConfig() {
        return mLayoutsConfig;
    }

    @NonNull
    public static UiWorkflowManager getWorkflowManager() {
        return mWorkflowManager;
    }

    @NonNull
    public static UiCardsFactory getLayoutsFactory() {
        return mCardsFactory;
    }

    @NonNull
    public static UiStackManager getStackManager() {
        return mStackManager;
    }

    /**
     * Changes the Workflow and the Layout/Styling for all Layouts
     *
     * @param config The new {@link LayoutsConfig}
     */
    public static void updateConfig(@NonNull LayoutsConfig config) {
        // The workflow manager and cards factory are rebuilt from the new config. References
        // obtained earlier keep the old config, and the stack manager is kept across updates.
        mLayoutsConfig = config;
        mWorkflowManager = new UiWorkflowManager(config);
        mCardsFactory = new UiCardsFactory(config);
        // Each new factory must be given the config manager again, since the previous factory is
        // discarded.
        mCardsFactory.setConfigManager(UiConfigManager.getInstance());
    }

    // DO NOT USE: For testing only.
    @VisibleForTesting
    public static void setWorkflowManager(UiWorkflowManager workflowManager) {
        mWorkflowManager = workflowManager;
    }

}
