/*
 * Describes one playback request: a public constructor takes an app video object, a GUID and a
 * start position, while a private one takes metadata and a start position. All fields are
 * read-only from outside, and a callback is attached afterwards through setCallback.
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

     constructor(appVideo: Any, guid: String, startPosition: Long) {
         this.appVideo = appVideo
         this.guid = guid
         this.startPosition = startPosition
     }

     /**
      * Only the public constructor sets appVideo, and this path leaves guid empty, so
      * description() then returns "GUID=".
      */
     private constructor(metadata: VideoMetadata, startPosition: Long) {
         this.metadata = metadata
         this.startPosition = startPosition
     }

     fun description(): String {
        return "GUID=$guid"
    }

     var callback: RequestCallback? = null
         private set

     // The callback can only be replaced by a non-null one
     fun setCallback(callback: RequestCallback) {
         this.callback = callback
     }
 }
