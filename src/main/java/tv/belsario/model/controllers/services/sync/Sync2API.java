/*
 * Turns video, ad and card state into nested JSON objects for sync messages, and reads them back.
 * Each add method builds a child object, puts it under one key of the given message ("vinfo",
 * "vinfoext", "vstatus" or "adstatus") and returns that same message. Each get method reads one
 * such key into a new transfer object. All methods are static and keep no state. Every one catches
 * any exception and returns null instead of throwing, so callers must check results for null.
 */
package tv.belsario.model.controllers.services.sync;

import android.util.Log;

import org.json.JSONObject;

import tv.belsario.api.VideoStreamInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.messages.AdStatus;
import tv.belsario.model.controllers.services.sync.messages.CardStatus;
import tv.belsario.model.controllers.services.sync.messages.PlaybackStatus;
import tv.belsario.model.controllers.services.sync.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class Sync2API {

	public static final String LOG_TAG = Sync2API.class.getSimpleName();

	//----------------------------------------------------------------------------------------------
	// JSON modifiers
	//----------------------------------------------------------------------------------------------

	public static JSONObject addVideoInfo(JSONObject message,
										  VideoInfo vi) {
		// The child is attached to the message only after all its fields are set. A null message,
		// vi or stream info throws inside the try, so the method returns null and the message
		// gains no "vinfo" key.
		JSONObject videoInfo = new JSONObject();
		try {
			videoInfo.put("id", vi.getGUID());
			videoInfo.put("url", vi.getStreamInfo().getVideoURL());
			videoInfo.put("islive", vi.isLive());
			message.put("vinfo", videoInfo);
		} catch (Exception error) {
			message = null;
		}

		return message;
	}


	public static JSONObject addVideoInfoExtension(JSONObject message, VideoInfo vi) {
		JSONObject videoInfoExt = new JSONObject();
		try {
			videoInfoExt.put("title", vi.getTitle());
			videoInfoExt.put("desc", vi.getMetadata().getDescription());
			videoInfoExt.put("imgurl", vi.getImageURL());
			videoInfoExt.put("cuepoints", vi.getCuePointsJSONArray());
			VideoStreamInfo streamInfo = vi.getStreamInfo();
			// Stream fields are optional here, unlike in addVideoInfo: with no stream info the
			// extension still carries title, description, image URL and cue points.
			if (null != streamInfo ) {
				videoInfoExt.put("protocoltype", streamInfo.getScreenProtocol().getValue());
				videoInfoExt.put("drmtype", streamInfo.getDRM().getValue());
				videoInfoExt.put("drmlicenseurl", streamInfo.getDrmLicenseURL());
				videoInfoExt.put("drmcustomdata", streamInfo.getDrmCustomData());
			}

			message.put("vinfoext", videoInfoExt);
		} catch (Exception error) {
			message = null;
		}

		return message;

	}


	public static JSONObject addVideoStatus(JSONObject message,
										   VideoStatus vs) {
		JSONObject videoStatus = new JSONObject();
		try {
			videoStatus.put("id", vs.mGUID);
			// Playback status is sent as its enum name via toString(), which getVideoStatus maps
			// back with valueOf; vol and caps are written here but getVideoStatus reads only id,
			// du, po and st.
			videoStatus.put("st", vs.mPlaybackStatus.toString());
			videoStatus.put("du", vs.mDuration);
			videoStatus.put("po", vs.mPosition);
			videoStatus.put("vol", vs.mVolumeLevel);
			videoStatus.put("caps", vs.mCaps);

			message.put("vstatus", videoStatus);
		} catch (Exception error) {
			message = null;
		}

		return message;
	}

	public static JSONObject addAdStatus(JSONObject message,
										   AdStatus as) {
		JSONObject adStatus = new JSONObject();
		try {
			adStatus.put("id", as.mGUID);
			adStatus.put("st", as.mPlaybackStatus.toString());
			adStatus.put("du", as.mDuration);
			adStatus.put("po", as.mPosition);
			// Quartile goes under "qu"; the companion image and click URLs that getAdStatus
			// accepts are not written here.
			adStatus.put("qu", as.mQuartile);
			message.put("adstatus", adStatus);
		} catch (Exception error) {
			message = null;
		}

		return message;
	}




	//----------------------------------------------------------------------------------------------
	// State-aware Transfer Objects
	//----------------------------------------------------------------------------------------------

	public static VideoStatus getVideoStatus(JSONObject message) {
		// A message without "vstatus" still yields a non-null VideoStatus with default fields.
		// Each field is set only when its key is present, so absent keys keep their defaults.
		VideoStatus videoStatus = new VideoStatus();

		try {

			if (message.has("vstatus")) {
				JSONObject vs = message.getJSONObject("vstatus");
				if (vs.has("id")) {
					videoStatus.mGUID = vs.getString("id");
				}
				if (vs.has("du")) {
					videoStatus.mDuration = vs.getInt("du");
				}
				if (vs.has("po")) {
					videoStatus.mPosition = vs.getInt("po");
				}
				if (vs.has("st")) {
					// The status text is upper-cased before lookup, so "paused" becomes "PAUSED"
					// before valueOf. A name that matches no constant, or a non-numeric "du" or
					// "po", throws, and the whole result becomes null even if other fields were
					// already read.
					videoStatus.mPlaybackStatus = PlaybackStatus.valueOf(vs.getString("st").toUpperCase());
				}
			}

		} catch (Exception error) {
			videoStatus = null;
		}

		return videoStatus;
	}



	public static VideoInfo getVideoInfo(JSONObject vinfo) {
		VideoInfo videoInfo = new VideoInfo();

		try {

			// A message without "vinfo" returns an empty VideoInfo; the result is logged at info
			// level only when parsing succeeds.
			if (vinfo.has("vinfo")) {
				JSONObject vi = vinfo.getJSONObject("vinfo");
				if (vi.has("id")) {
					videoInfo.setGUID(vi.getString("id"));
				}
				if (vi.has("url")) {
					videoInfo.getStreamInfo().setVideoURL(vi.getString("url"));
				}
				if (vi.has("islive")) {
					videoInfo.setLive(vi.getBoolean("islive"));
				}
			}

		} catch (Exception error) {
			return null;
		}

		Log.i(LOG_TAG, videoInfo.toString());

		return videoInfo;
	}

	public static AdStatus getAdStatus(JSONObject astatus) {
		AdStatus adStatus = new AdStatus();

		try {

			if (astatus.has("adstatus")) {
				JSONObject as = astatus.getJSONObject("adstatus");
				if (as.has("id")) {
					adStatus.mGUID = as.getString("id");
				}
				if (as.has("du")) {
					adStatus.mDuration = as.getInt("du");
				}
				if (as.has("po")) {
					adStatus.mPosition = as.getInt("po");
				}
				if (as.has("qu")) {
					adStatus.mQuartile = as.getInt("qu");
				}
				// Companion URLs use underscored key names, unlike the short keys of the other
				// fields, and are set only if present.
				if (as.has("ad_companion_image_url")) {
					adStatus.mCompanionImageURL = as.getString("ad_companion_image_url");
				}
				if (as.has("ad_companion_click_url")) {
					adStatus.mCompanionClickURL = as.getString("ad_companion_click_url");
				}
				if (as.has("st")) {
					adStatus.mPlaybackStatus = PlaybackStatus.valueOf(as.getString("st").toUpperCase());
				}

				Logger.v(LOG_TAG, "AdStatus = " + adStatus.toString());
			}

		} catch (Exception error) {
			adStatus = null;
		}

		return adStatus;
	}

	public static CardStatus getCardStatus(JSONObject cardInfo) {
		CardStatus cardStatus = new CardStatus();

		try {

			if (cardInfo.has("cstatus")) {
				JSONObject vi = cardInfo.getJSONObject("cstatus");
				// Unlike the other readers, "id" is required once "cstatus" exists: getString
				// throws when it is absent, and the method returns null.
				cardStatus.id = vi.getString("id");
			}

		} catch (Exception error) {
			return null;
		}

		Log.i(LOG_TAG, cardStatus.toString());

		return cardStatus;
	}


}
