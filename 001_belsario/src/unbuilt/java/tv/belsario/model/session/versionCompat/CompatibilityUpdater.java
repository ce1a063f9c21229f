/*
 * Runs the update sanitizer that a factory picks for a fixed SDK version string, with the
 * sanitizer wrapped in UpdateCheckDecorator.
 */
package tv.belsario.model.session.versionCompat;

public class CompatibilityUpdater {

    public static void performUpdateCheck() {
		String sdkVersion = "6.4.2-mva-rc13";
		
		IUpdateSanitizer update = Factory.getUpdateSanitizer(sdkVersion);
		update.sanitizeUpdate();
    }
    
	
	private static class Factory {
		public static IUpdateSanitizer getUpdateSanitizer(String sdkVersion) {
			IUpdateSanitizer update = null;
			// Only a default branch exists, so every version gets DefaultUpdateSanitizer.
			switch (sdkVersion) {
			default:
				update = new DefaultUpdateSanitizer();
				break;
			}

			return new UpdateCheckDecorator(update);
		}
	}
}
