package tv.belsario;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.ui.presentations.views.digitalRemotes.KeypadRemoteView;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keypad remote of the app-install card (V2 layout) on a Roku that lacks the receiver
 * app: its keys become Roku ECP key presses on the stand-in TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class KeypadRemoteTest {

    @Test
    public void keypadKeysReachTheRoku() throws Exception {
        // A Roku without the receiver app; the cloud config asks for the V2 app-install card
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU);
        StandIns.config.getConfig(StandIns.APP_ID).getJSONObject("uiConfig").put("uiCardConfig", new JSONObject()
                .put("appInstallCardConfig", new JSONObject().put("cardAppInstallLayout", "interstitial_v2")));
        BelsarioContext.getInstance().disableFirstTimeHelpCard();
        TestHost.startActive();
        TestHost.waitFor("TV found", () -> 1 == DeviceCache.getInstance().getAllowedDeviceCount());

        // Cast icon -> the only TV is picked -> app-install card -> install: the store opens, the
        // card confirms with Select and shows the keypad
        SampleActivity host = TestHost.showHostScreen();
        host.castButton.performClick();
        TestHost.waitForInTime("remote", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        RemoteActivity remote = TestHost.startNextActivity(RemoteActivity.class);
        TestHost.waitForInTime("install prompt", () -> null != remote.findViewById(R.id.vzb_appInstallPrompt_installButton));
        remote.findViewById(R.id.vzb_appInstallPrompt_installButton).performClick();
        TestHost.waitForInTime("keypad", () -> null != remote.findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView));
        View keypad = remote.findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView);
        int before = tv.getKeys().size();
        assertEquals("Select", tv.getKeys().get(before - 1));

        // Digits, OK and backspace; after OK and before a first backspace the Roku UI gets Up
        press(tv, keypad.findViewById(R.id.pinNumOne), before + 1);
        press(tv, keypad.findViewById(R.id.vzb_actionControls_confirm), before + 2);
        press(tv, keypad.findViewById(R.id.pinNumTwo), before + 4);
        press(tv, keypad.findViewById(R.id.vzb_pairingCode_pinCodeRightButton), before + 7);
        press(tv, keypad.findViewById(R.id.vzb_pairingCode_pinCodeRightButton), before + 8);
        List<String> keys = tv.getKeys();
        assertEquals(Arrays.asList("Lit_1", "Select", "Up", "Lit_2", "Up", "Backspace", "Backspace", "Backspace"),
                keys.subList(before, keys.size()));

        // A keypad that was given no sender only logs its presses: the TV gets the next real key only
        KeypadRemoteView unjoined = new KeypadRemoteView(remote);
        unjoined.findViewById(R.id.pinNumFive).performClick();
        press(tv, keypad.findViewById(R.id.pinNumThree), keys.size() + 1);
        assertEquals("Lit_3", tv.getKeys().get(keys.size()));
        assertFalse(tv.getKeys().contains("Lit_5"));
    }

    /** Presses the key and waits until the TV has had that many key presses in all. */
    private static void press(StandInTv tv, View key, int keysAfter) {
        key.performClick();
        TestHost.waitForInTime(keysAfter + " keys", () -> tv.getKeys().size() >= keysAfter);
    }
}
