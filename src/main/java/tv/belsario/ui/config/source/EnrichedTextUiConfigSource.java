/*
 * Overrides text getters so that each value taken from the superclass is run through a
 * UiConfigTextEnricher, which is built from an Android Context at construction. Each overridden
 * getter calls super, passes the result to enrichText, and in most cases converts it to a String.
 * The two getters typed CharSequence return the enricher's output directly. Enrichment runs again
 * on every call, with nothing cached. Getters not overridden here, such as the device status texts
 * and several install labels, are not enriched by this class.
 */
package tv.belsario.ui.config.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Ui config source that replaces text templates with actual values
 */
public final class EnrichedTextUiConfigSource extends AbstractUiConfigSource {

  /**
   * One enricher per source, created in the constructor and shared by every overridden getter. It
   * is final, so it cannot be replaced after construction.
   */
  @NonNull private final UiConfigTextEnricher configTextEnricher;

  public EnrichedTextUiConfigSource(@Nullable final UiConfigSource fallback,
                                    @NonNull final Context context) {
    // The superclass constructor runs before the enricher is assigned. Any getter of this class
    // invoked during that constructor would therefore see a null field.
    super(fallback);

    // The Context is used only to build the enricher, and this class keeps no direct reference to
    // it.
    configTextEnricher = new UiConfigTextEnricher(context);
  }

  // Cast Introduction Card Config
  @Override
  @NonNull public String getCardCastIntroductionTitle() {
    // The toString call flattens the enricher's CharSequence, so any markup attached to it is lost
    // for String-typed getters.
    return configTextEnricher.enrichText(super.getCardCastIntroductionTitle()).toString();
  }

  @Override
  @NonNull public CharSequence getCardCastIntroductionSubtitle() {
    // Returned without toString to match the CharSequence return type. The smart install subtitle
    // is the only other getter handled this way.
    return configTextEnricher.enrichText(super.getCardCastIntroductionSubtitle());
  }

  @Override
  @NonNull public String getCardCastIntroductionConfirmActionLabel() {
    return configTextEnricher.enrichText(super.getCardCastIntroductionConfirmActionLabel()).toString();
  }

  // Smart Install Card
  @Override
  @NonNull public String getCardSmartInstallTitle() {
    // Same pattern for the smart install card: on each call, the superclass template, for example
    // one holding <screen_device_type>, is given to the enricher afresh.
    return configTextEnricher.enrichText(super.getCardSmartInstallTitle()).toString();
  }

  @Override
  @NonNull public CharSequence getCardSmartInstallSubtitle() {
    // Left as a CharSequence with no toString, so any styling the enricher attaches survives.
    return configTextEnricher.enrichText(super.getCardSmartInstallSubtitle());
  }

  @Override
  @NonNull
  public String getCardSmartInstallConfirmActionLabel() {
    return configTextEnricher.enrichText(super.getCardSmartInstallConfirmActionLabel()).toString();
  }

  @Override
  @NonNull
  public String getCardSmartInstallManualTitle() {
    return configTextEnricher.enrichText(super.getCardSmartInstallManualTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardSmartInstallManualSubtitle() {
    return configTextEnricher.enrichText(super.getCardSmartInstallManualSubtitle()).toString();
  }

  @Override
  @NonNull
  public String getCardSmartInstallManualConfirmActionLabel() {
    return configTextEnricher.enrichText(super.getCardSmartInstallManualConfirmActionLabel()).toString();
  }

  // Cast Icon Card Config
  @Override
  @NonNull public String getCardCastIconTextLine() {
    // Only the text line and title of the cast icon card are enriched; its no-devices and help
    // texts are not overridden here.
    return configTextEnricher.enrichText(super.getCardCastIconTextLine()).toString();
  }

  @Override
  @NonNull public String getCardCastIconTitle() {
    return configTextEnricher.enrichText(super.getCardCastIconTitle()).toString();
  }

  // Smart Play Selection Alert Card Config
  @Override
  @NonNull
  public String getCardSmartPlayTitle() {
    return configTextEnricher.enrichText(super.getCardSmartPlayTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardSmartPlaySubTitle() {
    // This template's <remote_device_screen_type> token is a different token from the
    // <screen_device_type> used in the install cards.
    return configTextEnricher.enrichText(super.getCardSmartPlaySubTitle()).toString();
  }

  // Smart Play Selection Notification Card Config
  @Override
  @NonNull
  public String getCardSmartPlayNotificationTitle() {
    return configTextEnricher.enrichText(super.getCardSmartPlayNotificationTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardSmartPlayNotificationSubtitle() {
    return configTextEnricher.enrichText(super.getCardSmartPlayNotificationSubtitle()).toString();
  }

  // Smart Install Prompt Card Config
  @Override
  @NonNull
  public String getCardAppInstallPromptTitle() {
    // The prompt's confirm label is not overridden, so only the title and subtitle of the prompt
    // card go through the enricher.
    return configTextEnricher.enrichText(super.getCardAppInstallPromptTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardAppInstallPromptSubTitle() {
    return configTextEnricher.enrichText(super.getCardAppInstallPromptSubTitle()).toString();
  }

  // Smart Install Launch App Store Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallLaunchAppStoreTitle() {
    return configTextEnricher.enrichText(super.getCardAppInstallLaunchAppStoreTitle()).toString();
  }

  // Smart Install Confirmation Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallConfirmationTitle() {
    return configTextEnricher.enrichText(super.getCardAppInstallConfirmationTitle()).toString();
  }

  // Smart Install Confirmation Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallConfirmationKeypadTitle() {
    return configTextEnricher.enrichText(super.getCardAppInstallConfirmationKeypadTitle()).toString();
  }

  // Smart Install Waiting Alert Card Config
  @Override
  public String getCardAppInstallWaitingTitle() {
    // The waiting title is enriched, but the not-started text and the retry label of the same card
    // are not.
    return configTextEnricher.enrichText(super.getCardAppInstallWaitingTitle()).toString();
  }

  // Smart Install Success Alert Card Config
  @Override
  public String getCardAppInstallSuccessTitle() {
    return configTextEnricher.enrichText(super.getCardAppInstallSuccessTitle()).toString();
  }

  // Smart Install Failure Alert Card Config
  @Override
  @NonNull
  public String getCardAppInstallFailureSubTitle() {
    // Only the failure subtitle is enriched; the failure title and its confirmation label are left
    // to the superclass.
    return configTextEnricher.enrichText(super.getCardAppInstallFailureSubTitle()).toString();
  }

  // Manual Smart Install Alert Card Config
  @Override
  @NonNull
  public String getCardManualAppInstallTitle() {
    return configTextEnricher.enrichText(super.getCardManualAppInstallTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardManualAppInstallConfirmActionLabel() {
    return configTextEnricher.enrichText(super.getCardManualAppInstallConfirmActionLabel()).toString();
  }

  // MiniCastBar Card Config
  @Override
  @NonNull
  public String getCardMiniCastBarNoDevicesAvailableTitle() {
    // All ten mini cast bar title and subtitle getters are wrapped, a title and a subtitle for
    // each of the five bar states.
    return configTextEnricher.enrichText(super.getCardMiniCastBarNoDevicesAvailableTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarNoDevicesAvailableSubTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarNoDevicesAvailableSubTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarNotConnectedTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarNotConnectedTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarNotConnectedSubTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarNotConnectedSubTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectedTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarConnectedTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectedSubTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarConnectedSubTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectingTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarConnectingTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarConnectingSubTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarConnectingSubTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarPlayingTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarPlayingTitle()).toString();
  }

  @Override
  @NonNull
  public String getCardMiniCastBarPlayingSubTitle() {
    return configTextEnricher.enrichText(super.getCardMiniCastBarPlayingSubTitle()).toString();
  }
}
