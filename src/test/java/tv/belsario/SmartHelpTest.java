package tv.belsario;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** smartHelp offers the cast introduction, or smart install, as the config and gaps allow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class SmartHelpTest {

    @Test
    public void smartHelpShowsCastIntroductionThenSmartInstall() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        SampleActivity host = SmartPlayTest.showHost();
        BelsarioContext sdk = BelsarioContext.getInstance();

        // Refused while the SDK is inactive
        assertFalse(sdk.smartHelp(host));

        // First help: the cast introduction card lists the Roku; picking it connects to it
        TestHost.startActive();
        TestHost.waitFor("Roku found", () -> DeviceCache.getInstance().getAllowedDeviceCount() > 0);
        assertTrue(sdk.smartHelp(host));
        RemoteActivity remote = SmartPlayTest.openCards();
        TestHost.waitFor("cast introduction shown", () -> null != remote.findViewById(R.id.vzb_castIntroduction_introduction_view));
        SmartPlayTest.pickDevice(remote, SmartPlayTest.ROKU);
        TestHost.waitForInTime("connected to the Roku", () -> sdk.getSessionManager().isConnected());
        assertTrue(tv.getLaunches().contains("123456"));
        TestHost.waitForInTime("cards closed", SmartPlayTest::cardsClosed);
        SmartPlayTest.backToHost();

        // Right after a card, the smart help gap holds any other card back
        assertTrue(sdk.smartHelp(host));
        TestHost.idle();
        assertNull(shadowOf(TestHost.app()).peekNextStartedActivity());

        // The app's cloud config drops the gap and the cast introduction: the Roku now lacks the
        // app, so smart install offers it, and yes selects the Roku to install on
        JSONObject flows = new JSONObject()
                .put("smartHelpFlowConfig", new JSONObject().put("minimumGapInHours", 0))
                .put("castIntroductionFlowConfig", new JSONObject().put("enable", false));
        StandIns.config.getConfig(StandIns.APP_ID).getJSONObject("uiConfig").put("uiFlowConfig", flows);
        TestHost.setWifi(false);
        TestHost.waitForInTime("session ended with Wi-Fi", () -> !sdk.getSessionManager().isConnected());
        TestHost.setWifi(true);
        TestHost.waitForInTime("Roku found and reconnected", () -> sdk.isSDKActive() && sdk.getSessionManager().isConnected());
        sdk.getSessionManager().disconnectSession();
        tv.uninstallApp("123456");
        assertTrue(sdk.smartHelp(host));
        RemoteActivity install = SmartPlayTest.openCards();
        TestHost.waitFor("smart install shown", () -> null != install.findViewById(R.id.vzb_smartinstall_introduction_view));
        android.view.View smartInstall = install.findViewById(R.id.vzb_smartinstall_introduction_view);
        ((tv.belsario.ui.presentations.views.SmartInstallView) smartInstall).getActionControlsView().getConfirmActionButton().performClick();
        TestHost.waitForInTime("Roku selected", () -> null != CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        assertEquals(SmartPlayTest.ROKU, CurrentDeviceModelFactory.getInstance().getSelectedDevice().mFriendlyName);
    }
}
