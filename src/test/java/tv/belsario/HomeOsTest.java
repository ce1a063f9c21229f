package tv.belsario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.homeos.discovery.HomeDevice;
import tv.belsario.homeos.discovery.HomeDeviceType;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.homeos.flows.HomeFlowOptions;
import tv.belsario.homeos.flows.HomeFlowState;
import tv.belsario.homeos.flows.HomeFlowType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home OS discovery, app-install queries and the cast flow started at device selection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class HomeOsTest {

    /** Asks the TV, through the SDK, whether the app (its ECP id and DIAL name on a Roku) is on it. */
    static Object isAppInstalled(HomeDevice device) {
        AtomicReference<Object> answer = new AtomicReference<>();
        BelsarioContext.getInstance().isAppInstalled(device, "123456", "123456", new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean installed) {
                answer.set(installed);
            }

            @Override
            public void onFailure(BelsarioError error) {
                answer.set(error);
            }
        });
        TestHost.waitFor("answer", () -> null != answer.get());
        return answer.get();
    }

    @Test
    public void homeDiscoveryFindsTvAndFlowConnectsToIt() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        BelsarioContext sdk = BelsarioContext.getInstance();
        SampleActivity host = SmartPlayTest.showHost();
        List<List<HomeDevice>> heard = new ArrayList<>();
        HomeDiscovery.Listener listener = heard::add;
        sdk.getHomeDiscovery().addListener(listener);

        // While the SDK is inactive a flow does not start
        sdk.getHomeFlows().startFlow(HomeFlowType.CAST, HomeFlowState.DEFAULT, new HomeFlowOptions(host));
        TestHost.idle();
        assertNull(shadowOf(TestHost.app()).peekNextStartedActivity());

        // Discovery: the listener hears of the Roku, as the devices list shows it
        TestHost.startActive();
        TestHost.waitFor("Roku heard", () -> heard.stream().anyMatch(devices -> !devices.isEmpty()));
        HomeDevice roku = sdk.getHomeDiscovery().getDevices().get(0);
        assertEquals(SmartPlayTest.ROKU, roku.getFriendlyName());
        assertEquals(HomeDeviceType.ROKU, roku.getType());

        // App-install queries go to the TV
        assertTrue(sdk.isAppInstallRequired(roku));
        assertFalse(sdk.isAppInstallRequired(null));
        assertEquals(true, isAppInstalled(roku));
        tv.uninstallApp("123456");
        assertEquals(false, isAppInstalled(roku));
        assertTrue(isAppInstalled(null) instanceof BelsarioError);
        tv.installApp("123456");

        // A flow needs an Activity
        sdk.getHomeFlows().startFlow(HomeFlowType.CAST, HomeFlowState.SELECT_DEVICE, new HomeFlowOptions(TestHost.app(), roku));
        TestHost.idle();
        assertNull(shadowOf(TestHost.app()).peekNextStartedActivity());

        // The cast flow started at device selection with the Roku connects to it
        sdk.getHomeFlows().startFlow(HomeFlowType.CAST, HomeFlowState.SELECT_DEVICE, new HomeFlowOptions(host, roku));
        SmartPlayTest.openCards();
        TestHost.waitForInTime("connected to the Roku", () -> sdk.getSessionManager().isConnected());
        assertTrue(tv.getLaunches().contains("123456"));

        sdk.getHomeDiscovery().removeListener(listener);
    }
}
