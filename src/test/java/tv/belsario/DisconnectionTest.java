package tv.belsario;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.api.session.VideoClient;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.LayoutsConfigWrapper;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Disconnection, with the last-used device and reconnect: after the phone's Wi-Fi comes back the
 * SDK rejoins the last used TV by itself; the disconnection monitor notices a receiver app that goes
 * away mid-video, the session ends and the host plays the video on the phone from where the TV had
 * it (unless the cloud config turns that off); after a user disconnect, casting to the same TV
 * launches its app again and connects (Roku ECP and Fire TV DIAL).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class DisconnectionTest {

    @Test
    public void reconnectsToLastUsedTvAndMonitorEndsSessionWhenReceiverGoes() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        TestHost.startActive();
        SampleActivity host = TestHost.showHostScreen();
        SampleVideos videos = TestHost.app().videos;
        BelsarioSessionManager sessions = BelsarioContext.getInstance().getSessionManager();
        cast(tv, DeviceType.ROKU);
        assertFalse(sessions.didReconnect());

        int launches = tv.getLaunches().size();

        // The phone leaves Wi-Fi and comes back: the receiver still runs, so the SDK rejoins it
        TestHost.setWifi(false);
        TestHost.waitForInTime("session ended with Wi-Fi", () -> !sessions.isConnected());
        TestHost.setWifi(true);
        TestHost.waitForInTime("reconnected", sessions::isConnected);
        assertTrue(sessions.didReconnect());
        assertEquals(launches, tv.getLaunches().size());

        // Mid-video the receiver app goes away on the TV (Home on its remote): the monitor notices,
        // the session ends and the host plays the video on the phone from its last known position
        long seen = playForAWhile(host, SampleVideos.VIDEOS.get(0));
        StandIns.receiver.stop();
        HttpURLConnection home = (HttpURLConnection) new URL(tv.getDeviceUrl().replaceAll("/+$", "") + "/keypress/Home").openConnection();
        home.setRequestMethod("POST");
        home.getResponseCode();
        TestHost.waitForInTime("session ended", () -> !sessions.isConnected());
        assertNull(sessions.getCurrentSession());
        assertEquals(SampleVideos.VIDEOS.get(0), videos.playedOnPhone);
        assertTrue(videos.playedOnPhoneFrom + " from " + seen, videos.playedOnPhoneFrom >= seen && videos.playedOnPhoneFrom < seen + 3000);

        // Cast again, the user disconnects (the receiver exits), cast again: the app launches again
        cast(tv, DeviceType.ROKU);
        disconnectAndCastAgain(tv, DeviceType.ROKU);

        // Fire TV (DIAL), play on phone off in the cloud config: a user disconnect mid-video plays
        // nothing on the phone; cast again connects
        StandIns.config.getConfig(StandIns.APP_ID).getJSONObject("uiConfig").put("shouldPlayOnPhoneOnDisconnect", false);
        StandInTv fireTv = TvTypesTest.startTv(StandInTv.Model.FIRE_TV, new String[]{"SampleVideos"});
        TestHost.setWifi(false);
        TestHost.setWifi(true);
        TestHost.waitForInTime("config fetched", () -> !LayoutsConfigWrapper.getInstance().shouldPlayOnPhoneOnDisconnect());
        cast(fireTv, DeviceType.FIRETV);
        playForAWhile(host, SampleVideos.VIDEOS.get(1));
        videos.playedOnPhone = null;
        disconnectAndCastAgain(fireTv, DeviceType.FIRETV);
        assertNull(videos.playedOnPhone);
    }

    /** Selects the TV and launches and connects; the TV launched the app. */
    private static void cast(StandInTv tv, DeviceType type) {
        int launches = tv.getLaunches().size();
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        DeviceInstance device = TvTypesTest.discovered(type);
        model.select(device);
        model.launchAndConnect(device);
        TestHost.waitForInTime(type + " connected", () -> BelsarioContext.getInstance().getSessionManager().isConnected());
        assertEquals(launches + 1, tv.getLaunches().size());
    }

    /** The user disconnects; once the app has closed on the TV, the user casts to it again. */
    private static void disconnectAndCastAgain(StandInTv tv, DeviceType type) {
        BelsarioContext.getInstance().getSessionManager().disconnectSession();
        TestHost.waitForInTime("app closed on the TV", () -> null == tv.getRunningApp());
        assertFalse(BelsarioContext.getInstance().getSessionManager().isConnected());
        cast(tv, type);
    }

    /** The host plays the video on the TV; returns the position the SDK knows once it passed 2 s. */
    private static long playForAWhile(SampleActivity host, SampleVideos.Video video) {
        VideoClient client = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient();
        client.addVideoStatusListener(status -> { }); // the client keeps the status while one listens
        BelsarioContext.getInstance().smartPlay(host, video, 0);
        TestHost.waitForInTime("video played on the TV", () -> video.guid.equals(client.getVideoStatus().getGuid()) && client.getVideoStatus().getStreamPosition() >= 2000);
        return client.getVideoStatus().getStreamPosition();
    }
}
