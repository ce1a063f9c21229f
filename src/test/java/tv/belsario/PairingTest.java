package tv.belsario;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarStatesViewModel;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing. The test app device (UI testing mode, enableTestDevices) is picked from the device
 * list that the host screen's mini cast bar opens, asks for its 3-digit PIN and connects; then the LG webOS stand-in, which shows an 8-digit PIN on its
 * screen when the SDK registers. Each time a wrong PIN is refused and the card asks again, and the
 * right one lets the flow go on (for webOS through launch and connect to the device card).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class PairingTest {

    private static final int[] KEYS = {R.id.pinNumZero, R.id.pinNumOne, R.id.pinNumTwo, R.id.pinNumThree, R.id.pinNumFour,
            R.id.pinNumFive, R.id.pinNumSix, R.id.pinNumSeven, R.id.pinNumEight, R.id.pinNumNine};

    @Test
    public void pinCardRefusesWrongPinAndPairsWithRightOne() throws Exception {
        BelsarioContext sdk = BelsarioContext.getInstance();
        sdk.enableUiTesting();
        sdk.enableTestDevices(TestScanner.DEVICE_2, TestScanner.DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY);
        TestHost.startActive();
        TestHost.waitFor("test devices", () -> 2 == DeviceCache.getInstance().getAllowedDeviceCount());

        // The host's screen: its mini cast bar shows a test device; a tap lists them, the test app
        // device is picked, its PIN card refuses a wrong PIN and takes "123", and it connects
        ActivityController<SampleActivity> hostScreen = Robolectric.buildActivity(SampleActivity.class).setup();
        List<DeviceInstance> barDevices = new CopyOnWriteArrayList<>();
        ViewModelProviders.of(hostScreen.get()).get(MiniCastBarStatesViewModel.class).getPriorityDeviceLiveData().observeForever(barDevices::add);
        View bar = MiniCastBarTest.miniCastBar(hostScreen.get()).getView();
        TestHost.waitFor("test device on the bar", () -> null != TestHost.findText(bar, "Device 2 device discovered."));
        bar.performClick();
        ActivityController<RemoteActivity> shown = Robolectric.buildActivity(RemoteActivity.class,
                shadowOf(TestHost.app()).getNextStartedActivity()).setup();
        RemoteActivity remote = shown.get();
        TestHost.tapListRow(remote, "TEST DEVICE PAIRING");
        TextView instructions = waitForPinCard(remote);
        assertTrue(instructions.getText().toString().startsWith("Enter the 3-digit code"));
        typePin(remote, "999");
        TestHost.waitForInTime("wrong PIN refused", () -> instructions.getText().toString().startsWith("That code did not match"));
        typePin(remote, "123");
        TestHost.waitForInTime("PIN accepted", () -> null == remote.findViewById(R.id.vzb_pairingCode_pinCodeInstructions));
        assertEquals("TEST DEVICE PAIRING", CurrentDeviceModelFactory.getInstance().getSelectedDevice().mFriendlyName);
        TestHost.waitForInTime("connected", () -> sdk.getSessionManager().isConnected());
        remote.finish();
        shown.pause().stop().destroy();
        CurrentDeviceModelFactory.getInstance().deselect();
        // The host's screen closes: its bar no longer follows the devices found
        hostScreen.pause().stop().destroy();
        int barUpdates = barDevices.size();

        // Back to real discovery; the LG webOS stand-in shows its PIN when the SDK registers
        sdk.disableUiTesting();
        StandInTv tv = StandIns.startTv(StandInTv.Model.LG_WEBOS, new String[]{"tv.example.samplevideos"});
        TestHost.setWifi(false);
        TestHost.startActive();
        TestHost.waitFor("TV found", () -> 1 == DeviceCache.getInstance().getAllowedDeviceCount());
        SampleActivity host = TestHost.showHostScreen();
        host.castButton.performClick();
        TestHost.waitFor("cards shown", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        RemoteActivity webOs = TestHost.startNextActivity(RemoteActivity.class);
        TextView webOsInstructions = waitForPinCard(webOs);
        TestHost.waitFor("PIN on the TV", () -> null != tv.getShownPin());
        String pin = tv.getShownPin();
        assertEquals("Enter the 8-digit code shown on your LG TV", webOsInstructions.getText().toString());
        typePin(webOs, wrong(pin));
        TestHost.waitForInTime("wrong PIN refused", () -> webOsInstructions.getText().toString().startsWith("That code did not match"));
        assertEquals(pin, tv.getShownPin());
        assertTrue(tv.getLaunches().isEmpty());
        typePin(webOs, pin);
        View screen = webOs.getWindow().getDecorView();
        TestHost.waitForInTime("device card connected", () -> null != TestHost.findText(screen, "Connected To"));
        assertNull(tv.getShownPin());
        assertEquals("tv.example.samplevideos", tv.getRunningApp());
        assertEquals("hello", StandIns.receiver.getReceived().get(0).getString("name"));
        assertEquals("the closed screen's bar still follows the devices", barUpdates, barDevices.size());
    }

    private static TextView waitForPinCard(RemoteActivity remote) {
        TestHost.waitForInTime("PIN card", () -> null != remote.findViewById(R.id.vzb_pairingCode_pinCodeInstructions));
        return remote.findViewById(R.id.vzb_pairingCode_pinCodeInstructions);
    }

    private static void typePin(RemoteActivity remote, String pin) {
        for (char c : pin.toCharArray()) {
            remote.findViewById(KEYS[c - '0']).performClick();
        }
        TestHost.idle();
    }

    /** A PIN of the same length that differs from the one shown in every digit. */
    private static String wrong(String pin) {
        StringBuilder sb = new StringBuilder();
        for (char c : pin.toCharArray()) {
            sb.append((char) ('0' + (c - '0' + 1) % 10));
        }
        return sb.toString();
    }
}
