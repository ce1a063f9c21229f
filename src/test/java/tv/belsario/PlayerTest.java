package tv.belsario;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.BelsarioSession;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.api.session.VolumeClient;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFragment;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFragmentV2;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFragmentV3;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.ClassicSwitchVideoCardFragment;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With a session on the stand-in Roku, SmartPlay shows the player card; its buttons
 * and the session's VideoClient drive the receiver stand-in, whose status updates the card and
 * the VideoClient listeners; switch-video card; end of video; the CLASSIC player; the V3 card;
 * VolumeClient defaults on a TV without volume control.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class PlayerTest {

    private static SampleActivity host;
    private static ActivityController<SampleActivity> hostController;
    private static ActivityController<RemoteActivity> remoteController;
    private static final List<VideoStatus> statuses = new CopyOnWriteArrayList<>();

    @Test
    public void playerCardsAndVideoClientDriveTheReceiver() throws Exception {
        StandInTv tv = connectToRoku();
        BelsarioSession session = BelsarioContext.getInstance().getSessionManager().getCurrentSession();
        VideoClient videoClient = session.getVideoClient();
        videoClient.addVideoStatusListener(statuses::add);

        // Volume: a Roku has no volume control, so the client gives the defaults and sends nothing
        VolumeClient volume = session.getVolumeClient();
        assertFalse(volume.supportsVolumeControl());
        volume.setVolume(0.2f);
        volume.setMute(true);
        assertEquals(1.0f, volume.getVolume(), 0f);
        assertFalse(volume.isMute());
        assertTrue(tv.getKeys().isEmpty());

        // SmartPlay while connected: the video starts on the TV and the V2 player card shows it
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(0), 0);
        RemoteActivity remote = startRemoteActivity();
        waitInTime("V2 card playing", () -> card(remote) instanceof PlayerCardFragmentV2
                && "PLAYING".equals(StandIns.receiver.getStatus()) && lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        assertEquals("sample-1", sent("start").getJSONObject("data").getString("guid"));
        assertEquals("Big River", text(remote, R.id.titledimage_title));
        assertEquals("sample-1", last().getGuid());

        // Card: pause, then play, then rewind (a seek) reach the receiver; its status comes back
        View playPause = remote.findViewById(R.id.vzb_player_control_button_play_pause);
        playPause.performClick();
        waitInTime("paused", () -> "PAUSED_BY_USER".equals(StandIns.receiver.getStatus())
                && lastState() == VideoStatus.PLAYER_STATE_PAUSED);
        assertEquals(remote.getString(R.string.vzb_accessibility_play), playPause.getContentDescription());
        playPause.performClick();
        waitInTime("playing again", () -> lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        remote.findViewById(R.id.vzb_player_control_button_rewind_30_seconds).performClick();
        waitInTime("card seek", () -> null != sent("seek"));
        assertEquals(remote.getString(R.string.vzb_accessibility_pause), playPause.getContentDescription());

        // VideoClient: pause, play, seek and captions reach the receiver and come back as status
        videoClient.pause();
        waitInTime("client pause", () -> lastState() == VideoStatus.PLAYER_STATE_PAUSED);
        videoClient.play();
        waitInTime("client play", () -> lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        videoClient.seek(40000);
        waitInTime("client seek", () -> last().getStreamPosition() >= 40000);
        assertEquals(60000, last().getStreamDuration());
        assertEquals("00:4", text(remote, R.id.videoSeekBar_positionLabel).substring(0, 4));
        videoClient.setActiveTracks(Collections.singletonList(new VideoTrackInfo.Builder(7, 1).setLanguage("en").build()));
        waitInTime("captions", () -> null != last().getVideoTrackStatus().getCurrentTrack()
                && 7 == last().getVideoTrackStatus().getCurrentTrack().getId());
        assertEquals("7", sent("closedCaptions").getString("param"));
        assertEquals(7, last().getVideoTrackStatus().getCurrentTrack().getId());

        // Switch video: another video while one plays asks first; confirming starts it
        askBeforeSwitchingVideos();
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(1), 0);
        waitInTime("switch card", () -> card(remote) instanceof ClassicSwitchVideoCardFragment);
        remote.findViewById(R.id.vzb_switchVideo_confirmSwitchButton).performClick();
        waitInTime("second video playing", () -> card(remote) instanceof PlayerCardFragmentV2
                && "sample-2".equals(last().getGuid()) && lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        assertEquals("sample-2", sent("start").getJSONObject("data").getString("guid"));
        assertEquals("Mountain Trail", text(remote, R.id.titledimage_title));

        // Card stop: the receiver stops, the listeners hear STOPPED and the model drops the video
        remote.findViewById(R.id.vzb_player_control_button_stop).performClick();
        waitInTime("stopped", () -> "INTERRUPTED".equals(StandIns.receiver.getStatus())
                && lastState() == VideoStatus.PLAYER_STATE_STOPPED);
        assertEquals(null, CurrentVideoModel.getInstance().getCurrentVideo());
        waitInTime("card closed on stop", remote::isFinishing);
        closeRemote();

        // End of video: near the end the receiver reports FINISHED; listeners hear ENDED
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(2), 0);
        RemoteActivity third = startRemoteActivity();
        waitInTime("third video playing", () -> card(third) instanceof PlayerCardFragmentV2
                && "sample-3".equals(last().getGuid()) && lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        videoClient.seek(58500);
        waitInTime("finished", () -> "FINISHED".equals(StandIns.receiver.getStatus()) && lastState() == VideoStatus.PLAYER_STATE_ENDED);
        waitInTime("model cleared", () -> null == CurrentVideoModel.getInstance().getCurrentVideo());
        waitInTime("card closed at the end", third::isFinishing);
        closeRemote();

        // The CLASSIC layout: the V1 workflow's classic player card follows the receiver too
        BelsarioContext.getInstance().setUiConfig(LayoutsConfig.getDefaultLayoutForBelsarioClassic());
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(0), 0);
        RemoteActivity classic = startRemoteActivity();
        waitInTime("classic card playing", () -> card(classic) instanceof PlayerCardFragment
                && "sample-1".equals(last().getGuid()) && lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        assertEquals("Big River", text(classic, R.id.vzb_player_titleTextView));
        classic.findViewById(R.id.vzb_player_pauseButton).performClick();
        waitInTime("classic paused", () -> "PAUSED_BY_USER".equals(StandIns.receiver.getStatus())
                && classic.findViewById(R.id.vzb_player_playButton).getVisibility() == View.VISIBLE);
        classic.findViewById(R.id.vzb_player_stopButton).performClick();
        waitInTime("classic stopped", () -> lastState() == VideoStatus.PLAYER_STATE_STOPPED);
        closeRemote();

        // FUTURA with the cloud config's "full_portrait_image_interstitial" player layout: the V3
        // card (fetched anew when the phone rejoins Wi-Fi, then connected again)
        BelsarioContext.getInstance().setUiConfig(LayoutsConfig.getDefaultLayoutForBelsarioFutura());
        StandIns.config.getConfig(StandIns.APP_ID).getJSONObject("uiConfig").put("uiCardConfig", new JSONObject()
                .put("playerCardConfig", new JSONObject().put("cardPlayerLayout", "full_portrait_image_interstitial")));
        TestHost.setWifi(false);
        waitInTime("session ended with Wi-Fi", () -> !BelsarioContext.getInstance().getSessionManager().isConnected());
        TestHost.setWifi(true);
        TestHost.waitFor("config fetched anew", BelsarioContext.getInstance()::isSDKActive);
        connect();
        BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient().addVideoStatusListener(statuses::add);
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(1), 0);
        RemoteActivity v3 = startRemoteActivity();
        waitInTime("V3 card playing", () -> card(v3) instanceof PlayerCardFragmentV3
                && "sample-2".equals(last().getGuid()) && lastState() == VideoStatus.PLAYER_STATE_PLAYING);
        v3.findViewById(R.id.vzb_player_control_button_play_pause).performClick();
        waitInTime("V3 paused", () -> "PAUSED_BY_USER".equals(StandIns.receiver.getStatus())
                && lastState() == VideoStatus.PLAYER_STATE_PAUSED);
        closeRemote();
    }

    // ------------------------------------------------------------------------------------------

    /** Starts the SDK with the stand-in Roku (the receiver app installed) and connects to it. */
    private static StandInTv connectToRoku() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        TestHost.startActive();
        connect();
        hostController = Robolectric.buildActivity(SampleActivity.class).setup();
        host = hostController.get();
        return tv;
    }

    /** Connects to the Roku once found, as the workflows do: select, then launch and connect. */
    private static void connect() {
        TestHost.waitFor("Roku found", () -> DeviceCache.getInstance().getAllowedDeviceCount() > 0);
        DeviceInstance roku = DeviceCache.getInstance().getAllowedDeviceList().get(0);
        CurrentDeviceModelFactory.getInstance().select(roku);
        CurrentDeviceModelFactory.getInstance().launchAndConnect(roku);
        waitInTime("connected", () -> BelsarioContext.getInstance().getSessionManager().isConnected());
    }

    private static void askBeforeSwitchingVideos() {
        LayoutsConfig layouts = LayoutsConfig.getDefaultLayoutForBelsarioFutura();
        layouts.setShouldShowSwitchVideoCard(true);
        BelsarioContext.getInstance().setUiConfig(layouts);
    }

    private static RemoteActivity startRemoteActivity() {
        waitInTime("remote activity asked for", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        hostController.pause();
        remoteController = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        hostController.stop();
        return remoteController.get();
    }

    /** The user leaves the SDK's screen for the host's. */
    private static void closeRemote() {
        remoteController.pause();
        hostController.restart().resume();
        remoteController.stop().destroy();
        TestHost.idle();
    }

    private static Fragment card(RemoteActivity remote) {
        return remote.getSupportFragmentManager().findFragmentById(R.id.vzb_fragment_container);
    }

    private static String text(RemoteActivity remote, int id) {
        return ((android.widget.TextView) remote.findViewById(id)).getText().toString();
    }

    /** The last message of that name the receiver got, or null. */
    private static JSONObject sent(String name) {
        JSONObject found = null;
        for (JSONObject message : StandIns.receiver.getReceived()) {
            if (name.equals(message.optString("name"))) {
                found = message;
            }
        }
        return found;
    }

    private static VideoStatus last() {
        return statuses.isEmpty() ? BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient().getVideoStatus()
                : statuses.get(statuses.size() - 1);
    }

    private static int lastState() {
        return last().getPlayerState();
    }

    private static void waitInTime(String what, BooleanSupplier condition) {
        TestHost.waitForInTime(what, condition);
    }
}
