/*
 * Wraps an integer status code and turns it into a readable name through toString. Codes 0 to 5
 * map to named reasons, while 6 and any other value both print "Generic". The code defaults to
 * GENERIC and can be reassigned.
 */
package tv.belsario.api

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class BelsarioStatus(@StatusCode var statusCode: Int = GENERIC) {

    override fun toString(): String {
        return statusCodeString
    }

    /**
     * The name is worked out on every read, so a later change to statusCode shows up in the next
     * toString call.
     */
    private val statusCodeString: String
        get() {
            var result = ""
            when (statusCode) {
                SDK_NOT_INITIALIZED -> result = "SDKNotInitialized"
                CONFIG_FORCES_TO_PLAY_ON_PHONE -> result = "ConfigForcesToPlayOnPhone"
                VIDEO_EXCLUDED_FROM_SMART_PLAY -> result = "VideoExcludedFromSmartPlay"
                FAILED_TO_RESOLVE_METADATA -> result = "FailedToResolveMetadata"
                USER_SELECTED_PLAY_ON_PHONE -> result = "UserSelectedPlayOnPhone"
                FAILED_TO_RESOLVE_STREAM_INFO -> result = "FailedToResolveStreamInfo"
                GENERIC -> result = "Generic"
                else -> result = "Generic"
            }

            return result
        }

    /**
     * Runtime retention keeps this marker readable through reflection. It has no members, so it
     * only labels the Int as a status code.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class StatusCode

    companion object {
        const val SDK_NOT_INITIALIZED: Int = 0
        const val CONFIG_FORCES_TO_PLAY_ON_PHONE: Int = 1
        const val VIDEO_EXCLUDED_FROM_SMART_PLAY: Int = 2
        const val FAILED_TO_RESOLVE_METADATA: Int = 3
        const val USER_SELECTED_PLAY_ON_PHONE: Int = 4
        const val FAILED_TO_RESOLVE_STREAM_INFO: Int = 5
        const val GENERIC: Int = 6
    }
}
