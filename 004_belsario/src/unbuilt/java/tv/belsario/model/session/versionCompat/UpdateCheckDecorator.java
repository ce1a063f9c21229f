package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Decorator for update sanitizer to check if update was actually needed from
 * current version to new sdk version
 */
public class UpdateCheckDecorator extends AbstractUpdateSanitizer {

  public static final String TAG = "UpdateCheckDecorator";


  private IUpdateSanitizer mUpdate;

  public UpdateCheckDecorator(IUpdateSanitizer update) {
    this.mUpdate = update;
  }

  /**
   * Checks if the update has already occurred and
   * if so, returns, without trying to re-sanitize
   */
  @Override
  public void sanitizeUpdate() {

    // Check if update needed
    String vzbSDKVersion = "6.5.6-native_mini_player-rc9";
    // This version string is the storage key. It must stay equal to the one in
    // CompatibilityUpdater, or the skip check and the record disagree.
    boolean alreadyUpdated = BelsarioStorage.alreadyPerformedUpdateCheck(vzbSDKVersion);
    if (alreadyUpdated) {
      return;
    }

    // Update
    log(TAG, String.format("Sanitizing update for new version: %s", vzbSDKVersion));
    // The version is recorded only after the wrapped sanitizer returns. If it throws, nothing is
    // stored and the next check runs it again.
    mUpdate.sanitizeUpdate();

    // Mark update as finished
    BelsarioStorage.performUpdate(vzbSDKVersion);

  }
}
