/*
 * Runs a one-time compatibility cleanup for a fixed SDK version string: the factory picks a
 * sanitizer for that version, then wraps it so a stored check decides whether it runs.
 */
package tv.belsario.model.session.versionCompat;

public class CompatibilityUpdater {

  public static void performUpdateCheck() {

    String vzbSDKVersion = "6.5.6-native_mini_player-rc9";

    IUpdateSanitizer iUpdateSanitizer = Factory.getUpdateSanitizer(vzbSDKVersion);
    iUpdateSanitizer.sanitizeUpdate();

  }

  private static class Factory {

    public static IUpdateSanitizer getUpdateSanitizer(String sdkVersion) {

      IUpdateSanitizer decoratedSanitizer = null;

      // Only a default case exists, so every version gets the default sanitizer.
      switch (sdkVersion) {
        default: decoratedSanitizer = new DefaultUpdateSanitizer();
      }
      decoratedSanitizer = new UpdateCheckDecorator(decoratedSanitizer);

      return decoratedSanitizer;
    }

  }

}
