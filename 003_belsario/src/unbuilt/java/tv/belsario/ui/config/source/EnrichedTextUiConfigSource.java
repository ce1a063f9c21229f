/*
 * Runs selected card text through a UiConfigTextEnricher before returning it. Each override takes
 * the value from the superclass getter and passes it to enrichText. Most overrides turn the result
 * into a String, which keeps only the characters, while the cast introduction and smart install
 * subtitles return the CharSequence as it is. Getters not overridden here, such as the device
 * status texts, the failure title and the cast icon help strings, come from the base class without
 * enrichment.
 */
package tv.belsario.ui.config.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A source of configuration for the Belsario UI.
 */
public final class EnrichedTextUiConfigSource extends AbstractUiConfigSource
{
    /**
     * One enricher per source, built in the constructor and shared by every override below.
     * Nothing is cached, so each call enriches the text again.
     */
    @NonNull
    private final UiConfigTextEnricher configTextEnricher;

    /**
     * The Context is used only to build the enricher. The fallback may be null and is passed
     * straight to the base class.
     */
    public EnrichedTextUiConfigSource(@Nullable UiConfigSource fallback, @NonNull Context context) {
        super(fallback);
        this.configTextEnricher = new UiConfigTextEnricher(context);
    }

    @Override
    public @NonNull String getCardCastIntroductionTitle() {
        return configTextEnricher.enrichText(super.getCardCastIntroductionTitle()).toString();
    }

    @Override
    public @NonNull CharSequence getCardCastIntroductionSubtitle() {
        // Declared as CharSequence, which the overridden signature must allow, while
        // DefaultUiConfigSource narrows the same getter to String.
        return configTextEnricher.enrichText(super.getCardCastIntroductionSubtitle());
    }

    @Override
    public @NonNull String getCardCastIntroductionConfirmActionLabel() {
        return configTextEnricher.enrichText(super.getCardCastIntroductionConfirmActionLabel()).toString();
    }

    @Override
    public @NonNull String getCardSmartInstallTitle() {
        return configTextEnricher.enrichText(super.getCardSmartInstallTitle()).toString();
    }

    @Override
    public @NonNull CharSequence getCardSmartInstallSubtitle() {
        // Returned without toString, so any spans the enricher attaches stay on the text.
        return configTextEnricher.enrichText(super.getCardSmartInstallSubtitle());
    }

    @Override
    public @NonNull String getCardSmartInstallConfirmActionLabel() {
        return configTextEnricher.enrichText(super.getCardSmartInstallConfirmActionLabel()).toString();
    }

    @Override
    public @NonNull String getCardCastIconTextLine() {
        // Both the text line and the title are enriched, even though DefaultUiConfigSource gives
        // them identical words.
        return configTextEnricher.enrichText(super.getCardCastIconTextLine()).toString();
    }

    @Override
    public @NonNull String getCardCastIconTitle() {
        return configTextEnricher.enrichText(super.getCardCastIconTitle()).toString();
    }

    @Override
    public @NonNull String getCardSmartPlayTitle() {
        return configTextEnricher.enrichText(super.getCardSmartPlayTitle()).toString();
    }

    @Override
    public @NonNull String getCardSmartPlaySubTitle() {
        return configTextEnricher.enrichText(super.getCardSmartPlaySubTitle()).toString();
    }

    @Override
    public @NonNull String getCardSmartPlayNotificationTitle() {
        return configTextEnricher.enrichText(super.getCardSmartPlayNotificationTitle()).toString();
    }

    @Override
    public @NonNull String getCardSmartPlayNotificationSubtitle() {
        return configTextEnricher.enrichText(super.getCardSmartPlayNotificationSubtitle()).toString();
    }

    @Override
    public @NonNull String getCardAppInstallPromptTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallPromptTitle()).toString();
    }

    @Override
    public @NonNull String getCardAppInstallPromptSubTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallPromptSubTitle()).toString();
    }

    @Override
    public @NonNull String getCardAppInstallLaunchAppStoreTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallLaunchAppStoreTitle()).toString();
    }

    @Override
    public @NonNull String getCardAppInstallConfirmationTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallConfirmationTitle()).toString();
    }

    @Override
    public @NonNull String getCardAppInstallConfirmationKeypadTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallConfirmationKeypadTitle()).toString();
    }

    @Override
    public String getCardAppInstallWaitingTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallWaitingTitle()).toString();
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        return configTextEnricher.enrichText(super.getCardAppInstallSuccessTitle()).toString();
    }

    @Override
    public @NonNull String getCardAppInstallFailureSubTitle() {
        // Only the failure subtitle is enriched; the failure title and its confirmation label are
        // not overridden in this class.
        return configTextEnricher.enrichText(super.getCardAppInstallFailureSubTitle()).toString();
    }

    @Override
    public @NonNull String getCardManualAppInstallTitle() {
        return configTextEnricher.enrichText(super.getCardManualAppInstallTitle()).toString();
    }

    @Override
    public @NonNull String getCardManualAppInstallConfirmActionLabel() {
        // The action label is enriched here, like the smart install label.
        return configTextEnricher.enrichText(super.getCardManualAppInstallConfirmActionLabel()).toString();
    }
}
