package tv.belsario;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.session.BelsarioScreen;
import tv.belsario.api.session.BelsarioSession;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.api.session.SessionState;
import tv.belsario.api.session.SessionStateListener;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The session manager follows the selected screen; a session carries the host's events to the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class SessionTest {

    @Test
    public void sessionStatesListenersScreenAndEvents() throws Exception {
        StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        BelsarioSessionManager sessions = BelsarioContext.getInstance().getSessionManager();
        final List<Integer> states = new CopyOnWriteArrayList<>();
        SessionStateListener listener = states::add;
        sessions.addSessionStateListener(listener);
        assertEquals(SessionState.NO_DEVICES_AVAILABLE, sessions.getSessionState());

        TestHost.startActive();
        DeviceInstance roku = TvTypesTest.discovered(DeviceType.ROKU);
        TestHost.waitForInTime("not connected", () -> sessions.getSessionState() == SessionState.NOT_CONNECTED);
        assertNull(sessions.getCurrentSession());
        sessions.disconnectSession(); // nothing to disconnect

        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(roku);
        model.launchAndConnect(roku);
        TestHost.waitForInTime("connected", sessions::isConnected);
        assertTrue(states.toString(), states.contains(SessionState.CONNECTING));
        assertEquals(SessionState.CONNECTED, (int) states.get(states.size() - 1));

        BelsarioSession session = sessions.getCurrentSession();
        BelsarioScreen screen = session.getBelsarioScreen();
        assertEquals(roku.mFriendlyName, screen.getScreenInfo().getFriendlyName());
        session.sendEventWithName("liked", new JSONObject().put("guid", "sample-1"));
        TestHost.waitForInTime("event at the receiver", () -> StandIns.receiver.getReceived().toString().contains("liked"));

        sessions.removeSessionStateListener(listener);
        sessions.disconnectSession();
        TestHost.waitForInTime("disconnected", () -> sessions.getSessionState() == SessionState.NOT_CONNECTED);
        assertNull(sessions.getCurrentSession());
        assertEquals(SessionState.CONNECTED, (int) states.get(states.size() - 1));
    }
}
