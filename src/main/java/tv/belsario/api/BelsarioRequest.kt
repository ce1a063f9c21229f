/*
 * Holds one playback request: an app video object with its GUID and start position, or resolved
 * metadata with a start position, plus an optional callback.
 */
package tv.belsario.api

class BelsarioRequest {

    lateinit var appVideo: Any
        private set
    var guid = ""
        private set
    var startPosition: Long = 0
        private set
    var metadata: VideoMetadata? = null
        private set

    // Callback
    var callback: RequestCallback? = null

    /**
     * Only the GUID is included in the description.
     */
    fun description(): String = "GUID=$guid"

    constructor(
        appVideo: Any,
        guid: String,
        startPosition: Long
    ) {
        this.appVideo = appVideo
        this.guid = guid
        this.startPosition = startPosition
    }

    private constructor(metadata: VideoMetadata, startPosition: Long) {
        this.metadata = metadata
        this.startPosition = startPosition
    }
}
