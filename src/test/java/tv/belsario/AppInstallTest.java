package tv.belsario;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.stack.Card;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App install. Smart help finds the Roku stand-in without the receiver app and offers the
 * smart-install card; yes opens the TV's store on the app's page, the SDK confirms the install with
 * the TV's Select key, polls until the app is there and goes on to launch and connect. An Xbox One,
 * whose store the SDK cannot open, gets the manual-install card instead, and its button ends the
 * selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class AppInstallTest {

    @Test
    public void smartInstallStoreAndPollThenManualInstall() throws Exception {
        StandInTv roku = StandIns.startTv(StandInTv.Model.ROKU);
        roku.addStoreApp("123456");
        TestHost.startActive();
        TestHost.waitFor("TV found", () -> 1 == DeviceCache.getInstance().getAllowedDeviceCount());
        SampleActivity host = TestHost.showHostScreen();

        // Smart help (the user last saw one of the SDK's cards three hours ago): smart-install card
        BelsarioStorage.putLong(Card.ANY.name(), System.currentTimeMillis() - 3 * 3600 * 1000L);
        assertTrue(BelsarioContext.getInstance().smartHelp(host));
        TestHost.waitForInTime("cards shown", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        ActivityController<RemoteActivity> shown = Robolectric.buildActivity(RemoteActivity.class,
                shadowOf(TestHost.app()).getNextStartedActivity()).setup();
        RemoteActivity remote = shown.get();
        View screen = remote.getWindow().getDecorView();
        assertNotNull(TestHost.findText(screen, "Detected Roku"));
        TestHost.findText(screen, "Install App").performClick();

        // Store on the app's page, Select pressed there installs it, polling sees it, then launch
        TestHost.waitForInTime("device card connected", () -> null != TestHost.findText(screen, "Connected To"));
        assertTrue(roku.getKeys().contains("Select"));
        assertTrue(roku.isInstalled("123456"));
        assertEquals("123456", roku.getRunningApp());
        assertEquals("hello", StandIns.receiver.getReceived().get(0).getString("name"));
        remote.finish();
        shown.pause().stop().destroy();
        CurrentDeviceModelFactory.getInstance().deselect();

        // An Xbox One without the app: no store to open, so the manual-install card
        TestHost.setWifi(false);
        StandInTv xbox = StandIns.startTv(StandInTv.Model.XBOX_ONE);
        TestHost.setWifi(true);
        TvTypesTest.discovered(DeviceType.XBOX_ONE);
        TestHost.waitFor("Xbox found", () -> 1 == DeviceCache.getInstance().getAllowedDeviceCount());
        host.castButton.performClick();
        TestHost.waitForInTime("cards shown", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        RemoteActivity manual = TestHost.startNextActivity(RemoteActivity.class);
        TestHost.waitForInTime("manual install card", () -> null != manual.findViewById(R.id.vzb_manualAppInstall_button));
        TextView header = manual.findViewById(R.id.vzb_manualAppInstall_headerTextView);
        assertTrue(header.getText().toString().contains("on your Xbox One"));
        manual.findViewById(R.id.vzb_manualAppInstall_button).performClick();
        TestHost.idle();
        assertNull(CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        assertTrue(xbox.getLaunches().isEmpty());
    }
}
