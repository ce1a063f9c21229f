/*
 * Wraps another IUpdateSanitizer so that it runs only when
 * BelsarioStorage.alreadyPerformedUpdateCheck returns false for the version string, then passes
 * that version to BelsarioStorage.performUpdate.
 */
package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

public class UpdateCheckDecorator extends AbstractUpdateSanitizer {

	public static final String TAG = "UpdateCheckDecorator";

	private IUpdateSanitizer mUpdate;

	public UpdateCheckDecorator(IUpdateSanitizer update) {
		this.mUpdate = update;
	}
	
	@Override
	public void sanitizeUpdate() {
		String sdkVersion = "6.4.2-mva-rc13";
		
		boolean alreadyPerformedUpdate = BelsarioStorage.alreadyPerformedUpdateCheck(sdkVersion);
		if (!alreadyPerformedUpdate) {
			log(TAG,
					String.format("Sanitizing update for new version: %s", sdkVersion));
			mUpdate.sanitizeUpdate();
			// Runs after the wrapped sanitizer, so if that sanitizer throws, this call is skipped.
			BelsarioStorage.performUpdate(sdkVersion);
		}
	}
}
