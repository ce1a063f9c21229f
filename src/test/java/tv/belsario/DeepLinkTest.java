package tv.belsario;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A /<guid> link opens the SDK's screen, which finds the video and plays it on the TV picked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class DeepLinkTest {

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void deepLinkFindsVideoAndPlaysItOnTheTvPicked() throws Exception {
        StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        SmartPlayTest.showHost();
        TestHost.startActive();
        TestHost.waitFor("Roku found", () -> DeviceCache.getInstance().getAllowedDeviceCount() > 0);

        // The link names a video: device selection lists the Roku; picking it plays the video there
        RemoteActivity remote = SmartPlayTest.openCards(link("belsario://videos/sample-2"));
        SmartPlayTest.pickDevice(remote, SmartPlayTest.ROKU);
        TestHost.waitForInTime("video 2 started on TV", () -> SmartPlayTest.receiverStarted("sample-2"));
        assertNull(TestHost.app().videos.playedOnPhone);
        SmartPlayTest.backToHost();

        // A video the app doesn't know: nothing plays, the app's launcher screen comes back
        ComponentName launcher = new ComponentName(TestHost.app(), SampleActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(launcher, main);
        SmartPlayTest.openCards(link("belsario://videos/no-such-video"));
        TestHost.waitForInTime("launcher screen", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        Intent back = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(launcher, back.getComponent());
        assertTrue(0 != (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(SmartPlayTest.receiverStarted("no-such-video"));
        SmartPlayTest.backToHost();

        // Without Wi-Fi the linked video plays on the phone
        TestHost.setWifi(false);
        SmartPlayTest.openCards(link("belsario://videos/sample-3"));
        TestHost.waitForInTime("video 3 on phone", () -> null != TestHost.app().videos.playedOnPhone);
        assertEquals("sample-3", TestHost.app().videos.playedOnPhone.guid);
        assertFalse(SmartPlayTest.receiverStarted("sample-3"));
    }
}
