/*
 * Lists the playback states that status messages report, UNKNOWN being their default.
 */
package tv.belsario.model.controllers.services.sync.messages;

public enum PlaybackStatus {

	SELECTED,
	LOADING,
	PLAYING,
	PAUSED_BY_UNKNOWN,
	PAUSED_BY_AD,
	PAUSED_BY_USER,
	BUFFERING,
	FAILED,
	INTERRUPTED,
	FINISHED,
	UNKNOWN
	
}
