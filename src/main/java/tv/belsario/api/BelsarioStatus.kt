/*
 * Wraps an integer status code, GENERIC by default, and renders it as a readable name. toString
 * returns the private statusCodeString getter, which maps each companion constant to its name.
 */
package tv.belsario.api

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class BelsarioStatus @JvmOverloads constructor(@param:StatusCode var statusCode: Int = GENERIC) {

    /**
     * The annotation has runtime retention but performs no check, so any Int can be passed or
     * assigned to statusCode.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class StatusCode

    override fun toString(): String {
        return statusCodeString
    }

    private val statusCodeString: String
        private get() {
            var statusCodeString = ""
            // A code outside 0 through 6, such as 7 or -1, falls to the else branch and renders as
            // "Generic", the same as GENERIC.
            when (statusCode) {
                SDK_NOT_INITIALIZED -> statusCodeString = "SDKNotInitialized"
                CONFIG_FORCES_TO_PLAY_ON_PHONE -> statusCodeString = "ConfigForcesToPlayOnPhone"
                VIDEO_EXCLUDED_FROM_SMART_PLAY -> statusCodeString = "VideoExcludedFromSmartPlay"
                FAILED_TO_RESOLVE_METADATA -> statusCodeString = "FailedToResolveMetadata"
                USER_SELECTED_PLAY_ON_PHONE -> statusCodeString = "UserSelectedPlayOnPhone"
                FAILED_TO_RESOLVE_STREAM_INFO -> statusCodeString = "FailedToResolveStreamInfo"
                GENERIC -> statusCodeString = "Generic"
                else -> statusCodeString = "Generic"
            }
            return statusCodeString
        }

    companion object {
        const val SDK_NOT_INITIALIZED = 0
        const val CONFIG_FORCES_TO_PLAY_ON_PHONE = 1
        const val VIDEO_EXCLUDED_FROM_SMART_PLAY = 2
        const val FAILED_TO_RESOLVE_METADATA = 3
        const val USER_SELECTED_PLAY_ON_PHONE = 4
        const val FAILED_TO_RESOLVE_STREAM_INFO = 5
        const val GENERIC = 6
    }
}
