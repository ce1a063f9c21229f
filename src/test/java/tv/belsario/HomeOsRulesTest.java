package tv.belsario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import tv.belsario.api.BelsarioContext;
import tv.belsario.homeos.discovery.HomeDevice;
import tv.belsario.homeos.discovery.HomeDeviceType;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of Home OS on its arguments: a Home OS device is found among the listed devices by its id,
 * in any case, and asked about its app; an id that is not listed needs no app install, and asking about its app is answered with an error. One method: the SDK's singletons
 * outlive Robolectric's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class HomeOsRulesTest {

    @Test
    public void devicesAreFoundByIdInAnyCase() throws Exception {
        BelsarioContext sdk = BelsarioContext.getInstance();
        TestHost.startActive();
        TestHost.setWifi(false);
        sdk.enableUiTesting();
        sdk.enableTestDevices(TestScanner.DEVICE_2);
        TestHost.setWifi(true);
        TvTypesTest.discovered(DeviceType.TEST_DEVICE);

        HomeDevice listed = sdk.getHomeDiscovery().getDevices().get(0);
        HomeDevice otherCase = new HomeDevice(listed.getDeviceId().toUpperCase(), null, null, null, null, listed.getType());
        assertTrue(sdk.isAppInstallRequired(otherCase));
        AtomicReference<Object> installed = new AtomicReference<>();
        sdk.isAppInstalled(otherCase, "123456", "123456", new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                installed.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                installed.set(error);
            }
        });
        TestHost.waitForInTime("install answer", () -> null != installed.get());
        assertEquals(true, installed.get());
        HomeDevice unlisted = new HomeDevice("no-such-device", null, null, null, null, HomeDeviceType.ROKU);
        assertFalse(sdk.isAppInstallRequired(unlisted));
        assertTrue(HomeOsTest.isAppInstalled(unlisted) instanceof BelsarioError);
        sdk.disableUiTesting();
    }
}
