package tv.belsario;

import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.CastIconProxy;
import tv.belsario.api.CastingState;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.RemoteButton;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cast icon flow. The host's cast button opens RemoteActivity with the first-time help
 * card and, with no TV yet, the no-devices card; once the Roku stand-in is found, the cast icon
 * (through CastIconProxy) lists it, and picking it launches the receiver app over the TV's protocol,
 * the receiver gets the SDK's hello on the sync channel and the device card shows it connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class CastIconFlowTest {

    private static final String TV_NAME = "Roku Ultra (stand-in)";

    @Test
    public void castIconHelpNoDevicesThenSelectLaunchAndConnect() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        tv.powerOff();
        LayoutsConfig layouts = LayoutsConfig.getDefaultLayoutForBelsarioFutura();
        layouts.setShouldShowFirstTimeUserHelpCard(true);
        BelsarioContext.getInstance().setUiConfig(layouts);
        TestHost.startActive();
        SampleActivity host = TestHost.showHostScreen();
        CastIconProxy proxy = new CastIconProxy(host);
        TestHost.idle();

        // Harmless mistakes: no activity to show the cards on
        proxy.performClick(null);
        BelsarioContext.getInstance().onCastIconClicked(TestHost.app());
        TestHost.idle();
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

        // No TV yet: the cast button still shows; first-time help, then the no-devices card
        assertEquals(CastingState.UNAVAILABLE, proxy.getCastState());
        assertEquals(View.VISIBLE, host.castButton.getVisibility());
        host.castButton.performClick();
        RemoteActivity remote = TestHost.startNextActivity(RemoteActivity.class);
        View screen = remote.getWindow().getDecorView();
        remote.findViewById(R.id.vzb_welcomePage1_nextButton).performClick();
        remote.findViewById(R.id.vzb_welcomePage2_finishButton).performClick();
        TestHost.idle();
        assertNotNull(TestHost.findText(screen, "No Devices Found"));

        // The TV comes up and is found; the card lists it and the user picks it
        tv.powerOn();
        TestHost.waitFor("TV listed", () -> null != TestHost.findText(screen, TV_NAME));
        assertNotNull(TestHost.findText(screen, "Connect To"));
        assertEquals(CastingState.DISCONNECTED, proxy.getCastState());
        TestHost.tapListRow(remote, TV_NAME);

        // Launch over ECP/DIAL, hello on the sync channel, device card shows the TV connected
        TestHost.waitForInTime("device card connected", () -> null != TestHost.findText(screen, "Connected To"));
        assertNull(TestHost.findText(screen, "Connect To"));
        assertEquals(CastingState.CONNECTED, proxy.getCastState());
        assertEquals("123456", tv.getRunningApp());
        assertEquals("hello", StandIns.receiver.getReceived().get(0).getString("name"));
        assertNotNull(TestHost.findText(screen, TV_NAME));

        // A cast button whose context wraps the host's (as in a toolbar), clicked with a video: the
        // cast icon flow takes the video as its request
        SampleVideos.Video video = SampleVideos.VIDEOS.get(0);
        new RemoteButton(new ContextThemeWrapper(host, 0)).click(video, 0);
        CurrentVideoModel videos = CurrentVideoModel.getInstance();
        TestHost.waitFor("video requested", () -> null != videos.getRequestedVideo()
                && video == videos.getRequestedVideo().getAppVideoObject());
    }
}
