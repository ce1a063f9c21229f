/*
 * Holds one video's playback state plus a bitmask of supported controls. The constructor calls
 * reset, which sets -1 sentinels and the default caps. The copy method overwrites every field from
 * another instance.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class VideoStatus {

		public static int CAP_PLAY_PAUSE = 0x0001;
		public static int CAP_SEEK_FORWARD = 0x0002;
		public static int CAP_SEEK_BACKWARD = 0x0004;
		public static int CAP_CC_CONTROL = 0x0008;
		public static int CAP_VOL_CONTROL = 0x0010;
			
		/**
		 * 0x01|0x02|0x04|0x10 = 0x17, so closed-caption control (0x08) is off by default.
		 */
		public static int CAP_DEFAULT = CAP_PLAY_PAUSE | CAP_SEEK_FORWARD | CAP_SEEK_BACKWARD | CAP_VOL_CONTROL;

        public String mGUID;
        public PlaybackStatus mPlaybackStatus;
        public int mDuration;
        public int mPosition;
        public int mVolumeLevel;
        public int mCCStatus;
	
		public int mCaps;

		public VideoStatus() {
				reset();
		}
				
		public void reset() {
				mGUID = "UNKNOWN";
				mPlaybackStatus = PlaybackStatus.UNKNOWN;
				mDuration = -1;
				mPosition = -1;
				mVolumeLevel = -1;
				mCCStatus = -1;
				mCaps = CAP_DEFAULT;
		}

		/**
		 * Copies all seven fields from c, which must be non-null; the GUID string is shared, not
		 * duplicated.
		 */
		public void copy(VideoStatus c) {
				this.mGUID = c.mGUID;
				this.mPlaybackStatus = c.mPlaybackStatus;
				this.mDuration = c.mDuration;
				this.mPosition = c.mPosition;
				this.mVolumeLevel = c.mVolumeLevel;
				this.mCCStatus = c.mCCStatus;
				this.mCaps = c.mCaps;				
		}

		@Override
		public String toString() {
				return "VideoStatus ["+"GUID="+mGUID+" status="+mPlaybackStatus.toString()+" du="+mDuration+" po="+mPosition+"]";
		}
	
}
