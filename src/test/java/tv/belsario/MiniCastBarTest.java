package tv.belsario;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.MiniCastBarFragment;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarState;
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarViewModel;
import tv.belsario.ui.minicontroller.viewmodel.MiniPlayerViewModel;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's MiniCastBarFragment follows the session and player state (no devices, not
 * connected, connecting, playing, connected), its mini player pauses and plays the video on the
 * TV and stops following it when the bar goes, and a tap opens the cast icon flow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class MiniCastBarTest {

    @Test
    public void miniCastBarFollowsSessionAndPlayer() throws Exception {
        // No TV yet: the bar stays hidden (the no-devices state is off by default)
        StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        StandIns.stopTv();
        TestHost.startActive();
        SampleActivity host = TestHost.showHostScreen();
        View bar = miniCastBar(host).getView();
        final List<MiniCastBarState> states = new CopyOnWriteArrayList<>();
        ViewModelProviders.of(host).get(MiniCastBarViewModel.class).getStateLiveData().observeForever(states::add);
        TestHost.idle();
        assertEquals(View.GONE, bar.getVisibility());

        // A TV is found: not connected, with the TV's name; a tap opens the cast icon flow
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        TestHost.waitFor("not connected shown", () -> bar.getVisibility() == View.VISIBLE
                && "Roku Ultra (stand-in) device discovered.".equals(text(bar, R.id.title_view)));
        bar.performClick();
        TestHost.waitFor("cast icon flow", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());

        // Connecting, then a video plays: the mini player shows it
        DeviceInstance roku = DeviceCache.getInstance().getAllowedDeviceList().get(0);
        CurrentDeviceModelFactory.getInstance().select(roku);
        CurrentDeviceModelFactory.getInstance().launchAndConnect(roku);
        TestHost.waitForInTime("connected", () -> BelsarioContext.getInstance().getSessionManager().isConnected());
        assertTrue(states.contains(MiniCastBarState.CONNECTING));
        BelsarioContext.getInstance().smartPlay(host, SampleVideos.VIDEOS.get(0), 0);
        TestHost.waitForInTime("playing shown", () -> "PLAYING".equals(StandIns.receiver.getStatus())
                && null != bar.findViewById(R.id.rl_mini_player) && "Big River".equals(text(bar, R.id.title_view)));
        assertTrue(text(bar, R.id.subtitle_view).equalsIgnoreCase("Casting to Roku Ultra (stand-in)"));

        // The mini player's button pauses and plays the video on the TV
        VideoClient videoClient = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient();
        TestHost.waitForInTime("status playing", () -> videoClient.getVideoStatus().getPlayerState() == VideoStatus.PLAYER_STATE_PLAYING);
        bar.findViewById(R.id.button).performClick();
        TestHost.waitForInTime("paused", () -> "PAUSED_BY_USER".equals(StandIns.receiver.getStatus())
                && videoClient.getVideoStatus().getPlayerState() == VideoStatus.PLAYER_STATE_PAUSED);
        bar.findViewById(R.id.button).performClick();
        TestHost.waitForInTime("playing again", () -> "PLAYING".equals(StandIns.receiver.getStatus())
                && videoClient.getVideoStatus().getPlayerState() == VideoStatus.PLAYER_STATE_PLAYING);

        // The video is stopped: back to the connected bar
        videoClient.stop();
        TestHost.waitForInTime("connected shown", () -> states.get(states.size() - 1) == MiniCastBarState.CONNECTED
                && null != bar.findViewById(R.id.remote_button) && bar.getVisibility() == View.VISIBLE);
        assertEquals("Why wait? Start casting!!!", text(bar, R.id.title_view));

        // The TV goes: disconnected, the bar falls back to not connected
        BelsarioContext.getInstance().getSessionManager().disconnectSession();
        TestHost.waitForInTime("not connected again", () -> states.get(states.size() - 1) == MiniCastBarState.NOT_CONNECTED);

        // The bar is taken off the screen: its mini player stops following the video
        host.getSupportFragmentManager().beginTransaction().detach(miniCastBar(host)).commitNow();
        assertFalse(ViewModelProviders.of(host).get(MiniPlayerViewModel.class).getVideoStatusLiveData().hasObservers());
    }

    static MiniCastBarFragment miniCastBar(SampleActivity host) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MiniCastBarFragment) {
                return (MiniCastBarFragment) fragment;
            }
        }
        throw new AssertionError("no mini cast bar");
    }

    private static String text(View bar, int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }
}
