package tv.belsario;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.CastButtonDeviceSelectionCardFragment;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.CastButtonDeviceSelectionCardOverlayFragment;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.ClassicFirstTimeHelpCardFragment;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.StyleableFirstTimeHelpCardFragment;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.ui.workflows.v2.EntryPointManagerV2;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The host's logging controls; setUiConfig with the CLASSIC and FUTURA layouts picks the V1
 * or V2 workflows and the card variants; the cloud UI config wins over the app's where it sets a
 * value; the UI texts are enriched. (UI testing mode with test devices: DiscoveryTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class ControlsTest {

    private static final String TV_NAME = "Roku Ultra (stand-in)";

    @Test
    public void loggingLayoutsCloudUiConfigAndTextEnrichment() throws Exception {
        BelsarioContext sdk = BelsarioContext.getInstance();
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        JSONObject cloudUi = StandIns.config.getConfig(StandIns.APP_ID).getJSONObject("uiConfig");
        cloudUi.getJSONObject("uiFlowConfig").getJSONObject("castIconFlowConfig").put("fastCast", false);
        cloudUi.put("shouldPlayOnPhoneOnDisconnect", false).put("uiCardConfig", new JSONObject()
                .put("castIconCardConfig", new JSONObject().put("layoutType", "overlay"))
                .put("castIntroductionCardConfig", new JSONObject().put("title", "Cast <app_name> to your TV")));

        // CLASSIC: V1 workflows, classic cards; before the cloud config the app's values hold
        sdk.setUiConfig(LayoutsConfig.getDefaultLayoutForBelsarioClassic());
        UiConfigManager ui = UiConfigManager.getInstance();
        assertEquals(EntryPointManagerV1.class, BelsarioUi.getWorkflowManager().getEntryPointManager().getClass());
        assertEquals(ClassicFirstTimeHelpCardFragment.class, card(FirstTimeCardContract.View.class));
        assertEquals(CastButtonDeviceSelectionCardFragment.class, card(DeviceSelectionCardContract.View.class));
        assertTrue(ui.getFlowDisconnectPlayOnPhone());

        // The cloud UI config, fetched at start, wins where it sets a value; the texts are enriched
        TestHost.startActive();
        assertFalse(ui.getFlowDisconnectPlayOnPhone());
        assertEquals(3, ui.getFlowSmartPlayFrequency());
        assertEquals(CastButtonDeviceSelectionCardOverlayFragment.class, card(DeviceSelectionCardContract.View.class));
        String appName = TestHost.app().getApplicationInfo().loadLabel(TestHost.app().getPackageManager()).toString();
        assertEquals("Cast " + appName + " to your TV", ui.getCardCastIntroductionTitle());
        CharSequence subtitle = ui.getCardCastIntroductionSubtitle();
        assertFalse(subtitle.toString(), subtitle.toString().contains("<"));
        assertTrue(subtitle.toString().contains(appName));
        assertEquals(1, ((Spanned) subtitle).getSpans(0, subtitle.length(), ImageSpan.class).length);

        // CLASSIC cast button: after the help, the card lists the TV found; a tap connects (no device card)
        TestHost.waitForInTime("TV discovered", () -> !DeviceCache.getInstance().getAllowedDeviceList().isEmpty());
        TestHost.showHostScreen().castButton.performClick();
        RemoteActivity remote = TestHost.startNextActivity(RemoteActivity.class);
        View screen = remote.getWindow().getDecorView();
        remote.findViewById(R.id.vzb_welcomePage1_nextButton).performClick();
        remote.findViewById(R.id.vzb_welcomePage2_finishButton).performClick();
        TestHost.waitFor("TV listed", () -> null != TestHost.findText(screen, TV_NAME));
        TestHost.tapListRow(remote, TV_NAME);
        TestHost.waitForInTime("connected", sdk.getSessionManager()::isConnected);
        assertEquals("123456", tv.getRunningApp());
        assertEquals("hello", StandIns.receiver.getReceived().get(0).getString("name"));

        // FUTURA: V2 workflows, styleable cards, its own smart play frequency
        sdk.setUiConfig(LayoutsConfig.getDefaultLayoutForBelsarioFutura());
        assertEquals(EntryPointManagerV2.class, BelsarioUi.getWorkflowManager().getEntryPointManager().getClass());
        assertEquals(StyleableFirstTimeHelpCardFragment.class, card(FirstTimeCardContract.View.class));
        assertEquals(0, ui.getFlowSmartPlayFrequency());
        assertFalse(ui.getFlowDisconnectPlayOnPhone());

        // Logging: off after init; INFO; VERBOSE; off again (seen on the SDK's Wi-Fi handling)
        assertEquals(0, sdkLogs(Log.INFO));
        sdk.enableLogging();
        assertTrue(sdkLogs(Log.INFO) > 0);
        assertEquals(0, sdkLogs(Log.DEBUG));
        sdk.enableVerboseLogging();
        assertTrue(sdkLogs(Log.DEBUG) > 0);
        sdk.disableLogging();
        assertEquals(0, sdkLogs(Log.INFO) + sdkLogs(Log.DEBUG));
    }

    private static Class<?> card(Class<?> contract) {
        return BelsarioUi.getLayoutsFactory().create(contract.getName()).getClass();
    }

    /** Lets the phone leave and rejoin Wi-Fi and counts the SDK's log lines of the level. */
    private static int sdkLogs(int level) {
        ShadowLog.clear();
        TestHost.setWifi(false);
        TestHost.setWifi(true);
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BelsarioContext")) {
            count += item.type == level ? 1 : 0;
        }
        return count;
    }
}
