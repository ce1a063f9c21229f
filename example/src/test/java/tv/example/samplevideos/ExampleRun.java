package tv.example.samplevideos;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.R;
import tv.belsario.TestHost;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.api.session.SessionState;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example, run end to end: the sample app (SampleApplication, SampleActivity) under Robolectric
 * against the stand-ins of stubs/ on 127.0.0.1 (config server, sync relay, a Roku TV and the receiver
 * app it launches), driven as a user would. Each step is printed to stdout as "[example] ..." and
 * asserted, so the run fails at a step that doesn't happen. Not a unit test (surefire skips it unless
 * asked): mvn -q -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class ExampleRun {

    private final List<VideoStatus> statuses = new ArrayList<>();
    private ActivityController<RemoteActivity> remote;

    @Test
    public void run() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        // The sample app's cloud config: the cast button lists the TVs even when only one is found
        StandIns.config.getConfig(SampleApplication.APP_ID).getJSONObject("uiConfig").getJSONObject("uiFlowConfig")
                .getJSONObject("castIconFlowConfig").put("fastCast", false);
        TestHost.startActive();
        say("1. SDK active");

        waitFor("a TV discovered", () -> !DeviceCache.getInstance().getAllowedDeviceList().isEmpty());
        List<String> names = new ArrayList<>();
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
            names.add(device.mFriendlyName);
        }
        say("2. TVs discovered: " + names);

        SampleActivity host = TestHost.showHostScreen();
        waitFor("cast button shown", () -> View.VISIBLE == host.castButton.getVisibility());
        host.castButton.performClick();
        say("3. Cast button clicked");

        waitFor("device selection card", () -> null != topCard(R.id.deviceList_list)
                && ((ListView) topCard(R.id.deviceList_list).findViewById(R.id.deviceList_list)).getChildCount() > 0);
        View card = topCard(R.id.deviceList_list);
        ListView list = card.findViewById(R.id.deviceList_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.deviceinfo_friendly_name));
        }
        say("4. Card shown: \"" + text(card, R.id.deviceList_title) + "\" " + rows);
        assertEquals(names, rows);

        TestHost.tapListRow(remote.get(), rows.get(0));
        say("5. TV selected: " + rows.get(0));

        waitFor("receiver app launched", () -> !tv.getLaunches().isEmpty() && null != StandIns.receiver);
        say("6. Receiver app launched on the TV: app " + tv.getLaunches() + " runs " + tv.getRunningApp());

        BelsarioSessionManager sessions = BelsarioContext.getInstance().getSessionManager();
        waitFor("connected", sessions::isConnected);
        card = topCard(R.id.devicestatus_connection_status);
        say("7. Session state: " + SessionState.toString(sessions.getSessionState()) + " to "
                + sessions.getCurrentSession().getBelsarioScreen().getScreenInfo().getFriendlyName()
                + "; device card: \"" + text(card, R.id.devicestatus_connection_status) + " "
                + text(card, R.id.deviceinfo_friendly_name) + "\"");
        waitFor("device card closed", () -> remote.get().isDestroyed());

        VideoClient videoClient = sessions.getCurrentSession().getVideoClient();
        videoClient.addVideoStatusListener(statuses::add);
        SampleVideos.Video video = SampleVideos.VIDEOS.get(0);
        View playButton = TestHost.findText(host.getWindow().getDecorView(), video.title);
        assertTrue("no play button for " + video.title, null != playButton);
        playButton.performClick();
        waitFor("video started on the TV", () -> null != startMessage());
        say("8. Play button clicked (smartPlay): the receiver got start for \"" + startMessage().optString("title")
                + "\" " + startMessage().optString("videoURL"));
        assertEquals(video.url, startMessage().optString("videoURL"));

        waitFor("playing", () -> playingPosition() >= 1000);
        List<String> seen = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        for (VideoStatus status : statuses) {
            if (states.isEmpty() || states.get(states.size() - 1) != status.getPlayerState()) {
                states.add(status.getPlayerState());
                seen.add(stateName(status) + " at " + status.getStreamPosition() + " ms");
            }
        }
        say("9. Status from the receiver (VideoClient): " + String.join(", ", seen) + "; now "
                + stateName(videoClient.getVideoStatus()) + " at " + videoClient.getVideoStatus().getStreamPosition() + " ms");
        assertTrue(states.contains(VideoStatus.PLAYER_STATE_LOADING));

        waitFor("player card", () -> null != topCard(R.id.vzb_player_control_button_play_pause));
        card = topCard(R.id.vzb_player_control_button_play_pause);
        say("   Player card: \"" + text(card, R.id.titledimage_title) + "\" on " + text(card, R.id.deviceinfo_friendly_name)
                + ", " + text(card, R.id.videoSeekBar_positionLabel) + " / " + text(card, R.id.videoSeekBar_durationLabel));
        assertEquals(video.title, text(card, R.id.titledimage_title));
        card.findViewById(R.id.vzb_player_control_button_play_pause).performClick();
        waitFor("paused", () -> VideoStatus.PLAYER_STATE_PAUSED == videoClient.getVideoStatus().getPlayerState());
        say("10. Pause button: receiver reports " + StandIns.receiver.getStatus() + ", VideoClient "
                + stateName(videoClient.getVideoStatus()) + " at " + videoClient.getVideoStatus().getStreamPosition() + " ms");

        card.findViewById(R.id.vzb_player_control_button_stop).performClick();
        waitFor("stopped", () -> "INTERRUPTED".equals(StandIns.receiver.getStatus())
                && VideoStatus.PLAYER_STATE_STOPPED == statuses.get(statuses.size() - 1).getPlayerState());
        say("11. Stop button: receiver reports " + StandIns.receiver.getStatus() + ", VideoClient "
                + stateName(statuses.get(statuses.size() - 1)));
        StandIns.stopTv();
    }

    /**
     * Runs the main looper in time until the condition holds, playing Android's part for the SDK's
     * RemoteActivity meanwhile: starts it when the SDK asks for it, and ends it once it finishes.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        TestHost.waitForInTime(what, () -> {
            Intent next = shadowOf(TestHost.app()).peekNextStartedActivity();
            if (null != next && RemoteActivity.class.getName().equals(next.getComponent().getClassName())) {
                remote = Robolectric.buildActivity(RemoteActivity.class, shadowOf(TestHost.app()).getNextStartedActivity()).setup();
            }
            if (null != remote && remote.get().isFinishing() && !remote.get().isDestroyed()) {
                remote.pause().stop().destroy();
            }
            return condition.getAsBoolean();
        });
    }

    /** The view of the SDK's top card while RemoteActivity shows it and it holds the given view, else null. */
    private View topCard(int id) {
        Fragment top = BelsarioUi.getStackManager().getTopFragment();
        return null != remote && !remote.get().isFinishing() && null != top && null != top.getView()
                && null != top.getView().findViewById(id) ? top.getView() : null;
    }

    /** The data of the start message that the receiver on the TV got, or null. */
    private static JSONObject startMessage() {
        for (JSONObject message : StandIns.receiver.getReceived()) {
            if ("start".equals(message.optString("name"))) {
                return message.optJSONObject("data");
            }
        }
        return null;
    }

    /** The position in the last PLAYING status that the VideoClient listener got, or -1. */
    private long playingPosition() {
        long position = -1;
        for (VideoStatus status : statuses) {
            position = VideoStatus.PLAYER_STATE_PLAYING == status.getPlayerState() ? status.getStreamPosition() : position;
        }
        return position;
    }

    private static String stateName(VideoStatus status) {
        String s = status.toString();
        int at = s.indexOf("Player state");
        return s.substring(s.indexOf(": ", at) + 2, s.indexOf('\n', at));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
