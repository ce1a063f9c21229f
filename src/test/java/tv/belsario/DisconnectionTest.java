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
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 19 (and the last-used device and reconnect of job 2): after the phone's Wi-Fi comes back the
 * SDK rejoins the last used TV by itself; the disconnection monitor notices a receiver app that goes
 * away and the session ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class DisconnectionTest {

    @Test
    public void reconnectsToLastUsedTvAndMonitorEndsSessionWhenReceiverGoes() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        TestHost.startActive();
        BelsarioSessionManager sessions = BelsarioContext.getInstance().getSessionManager();
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        DeviceInstance roku = TvTypesTest.discovered(DeviceType.ROKU);
        model.select(roku);
        model.launchAndConnect(roku);
        TestHost.waitForInTime("connected", sessions::isConnected);
        assertFalse(sessions.didReconnect());

        int launches = tv.getLaunches().size();

        // The phone leaves Wi-Fi and comes back: the receiver still runs, so the SDK rejoins it
        TestHost.setWifi(false);
        TestHost.waitForInTime("session ended with Wi-Fi", () -> !sessions.isConnected());
        TestHost.setWifi(true);
        TestHost.waitForInTime("reconnected", sessions::isConnected);
        assertTrue(sessions.didReconnect());
        assertEquals(launches, tv.getLaunches().size());

        // The receiver app goes away on the TV (Home on its remote): the monitor notices, the session ends
        StandIns.receiver.stop();
        HttpURLConnection home = (HttpURLConnection) new URL(tv.getDeviceUrl().replaceAll("/+$", "") + "/keypress/Home").openConnection();
        home.setRequestMethod("POST");
        assertEquals(200, home.getResponseCode());
        TestHost.waitForInTime("session ended", () -> !sessions.isConnected());
        assertNull(sessions.getCurrentSession());
    }
}
