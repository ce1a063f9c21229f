/*
 * Describes one stream to play: an identifier, URL, protocol, track list, DRM scheme with license
 * URL and custom data, and a free-form JSON object. Each setter except setTracks replaces null
 * with a default (empty string, Protocol.ANY, DRM.NONE or a new JSONObject), so those getters
 * never yield null. copy() gives the track list and JSON their own instances while sharing the
 * immutable values.
 */
package tv.belsario.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Specify information of streams to play
 */
public class VideoStreamInfo {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String LOG_TAG = "VideoStreamInfo";

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------
    private String guid;

    private String videoURL;
    private ScreenType.Protocol screenProtocol;
    private List<VideoTrackInfo> tracks;
    private ScreenType.DRM drm;
    private String drmLicenseURL;
    private String drmCustomData;

    private JSONObject customStreamInfo;

    /**
     * Every field starts non-null here, and the getters return these defaults until a setter
     * changes them.
     */
    public VideoStreamInfo() {
        guid = "";
        videoURL = "";
        screenProtocol = ScreenType.Protocol.ANY;
        tracks = new ArrayList<>();
        drm = ScreenType.DRM.NONE;
        drmLicenseURL = "";
        drmCustomData = "";

        customStreamInfo = new JSONObject();
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = null != guid ? guid : "";
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = null != videoURL ? videoURL : "";
    }

    public ScreenType.Protocol getScreenProtocol() {
        return screenProtocol;
    }

    public void setScreenProtocol(ScreenType.Protocol screenProtocol) {
        this.screenProtocol = null != screenProtocol ? screenProtocol : ScreenType.Protocol.ANY;
    }

    public List<VideoTrackInfo> getTracks() {
        return tracks;
    }

    /**
     * Unlike the other setters this stores the argument as given, including null, and keeps the
     * caller's list, so later changes to that list show through getTracks().
     */
    public void setTracks(List<VideoTrackInfo> tracks) {
        this.tracks = tracks;
    }

    public ScreenType.DRM getDRM() {
        return drm;
    }

    public void setDRM(ScreenType.DRM drm) {
        this.drm = null != drm ? drm : ScreenType.DRM.NONE;
    }

    public String getDrmLicenseURL() {
        return drmLicenseURL;
    }

    public void setDrmLicenseURL(String drmLicenseURL) {
        this.drmLicenseURL = null != drmLicenseURL ? drmLicenseURL : "";
    }

    public String getDrmCustomData() {
        return drmCustomData;
    }

    public void setDrmCustomData(String drmCustomData) {
        this.drmCustomData = null != drmCustomData ? drmCustomData : "";
    }

    public JSONObject getCustomStreamInfo() {
        return customStreamInfo;
    }

    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        this.customStreamInfo = null != customStreamInfo ? customStreamInfo : new JSONObject();
    }

    public VideoStreamInfo copy() {
        VideoStreamInfo other = new VideoStreamInfo();
        other.guid = guid;
        other.videoURL = videoURL;
        // The new list holds the same VideoTrackInfo objects, so only the list itself is separate;
        // a null list stays null in the copy.
        other.tracks = null != tracks ? new ArrayList<>(tracks) : null;
        other.screenProtocol = screenProtocol;
        other.drm = drm;
        other.drmLicenseURL = drmLicenseURL;
        other.drmCustomData = drmCustomData;
        try {
            // Round-tripping through toString() gives a deep copy of the JSON; if parsing fails
            // the warning is logged and the copy keeps the empty JSONObject its constructor made.
            other.customStreamInfo = new JSONObject(customStreamInfo.toString());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
        return other;
    }

    @Override
    public String toString() {
        // Only the GUID and URL appear; with GUID "id1" and an unset URL this gives "[id1 ]".
        return String.format("[%s %s]", guid, videoURL);
    }
}
