package tv.belsario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import standin.tv.StandInTv;
import standin.tv.StandInTv.Model;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.belsario.TvTypesTest.call;
import static tv.belsario.TvTypesTest.connect;
import static tv.belsario.TvTypesTest.discovered;
import static tv.belsario.TvTypesTest.startTv;
import static tv.belsario.TvTypesTest.typed;
import static tv.belsario.TvTypesTest.unlaunch;
import static tv.belsario.TvTypesTest.wrong;

/**
 * The TVs whose controllers speak over websockets: LG webOS (SSAP; cloud app, then the
 * installed app as the config's app type says) and Samsung Tizen (MSF; installed app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class TvTypesWebSocketTest {

    private static final String APP = "tv.example.samplevideos";

    @Test
    public void webOsAndTizenOverTheirProtocols() throws Exception {
        StandInTv tv = StandIns.startTv(Model.SAMSUNG_TIZEN);
        TestHost.startActive();

        // Samsung Tizen, installed app: MSF REST for the app's state and the store, MSF channel launch
        // (the TV is on before discovery starts, which asks at the MSF port it finds then)
        tv.addStoreApp("3201700000001");
        DeviceInstance tizen = discovered(DeviceType.SAMSUNGTV_TIZEN);
        assertEquals(Boolean.FALSE, call(tizen.mDeviceController::isAppInstalled));
        assertEquals(Boolean.TRUE, call(tizen.mDeviceController::launchAppStore));
        assertEquals("3201700000001", tv.getStorePage());
        tv.installApp("3201700000001");
        assertEquals(Boolean.TRUE, call(tizen.mDeviceController::pollAppInstalled));
        connect(tizen, tv, "3201700000001");
        unlaunch();

        // LG webOS, cloud app: pairing with the PIN on screen (8 digits on webOS 4), web app launch
        StandInTv lg = startTv(Model.LG_WEBOS, new String[]{APP});
        DeviceController webOs = discovered(DeviceType.LG_WEBOS).mDeviceController;
        assertEquals(Boolean.FALSE, call(webOs::checkPairing));
        assertEquals(8, lg.getShownPin().length());
        assertEquals(8, webOs.getNumberOfPairingDigits());
        assertTrue(Boolean.TRUE != call(cb -> webOs.confirmPairing(wrong(lg.getShownPin()), cb)));
        assertEquals(Boolean.TRUE, call(cb -> webOs.confirmPairing(lg.getShownPin(), cb)));
        assertEquals(Boolean.TRUE, call(webOs::isAppInstalled));
        connect(discovered(DeviceType.LG_WEBOS), lg, APP);
        unlaunch();

        // LG webOS, installed app ("full" in the config, fetched again): the factory builds its
        // controller for the same TV; the app is missing, the store shows it, the install is
        // confirmed, then the app launches
        StandIns.config.getConfig(StandIns.APP_ID).getJSONObject("screenDevices").getJSONObject("lg_webos").put("appType", "full");
        AtomicReference<Object> fetched = new AtomicReference<>();
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                fetched.set(mode);
            }

            @Override
            public void onFailure(BelsarioError error) {
                fetched.set(error);
            }
        });
        TestHost.waitForInTime("config fetched", () -> null != fetched.get());
        lg.uninstallApp(APP);
        DeviceInstance installedLg = typed(discovered(DeviceType.LG_WEBOS), DeviceType.LG_WEBOS);
        DeviceController installed = installedLg.mDeviceController;
        assertEquals(Boolean.TRUE, call(installed::checkPairing));
        assertEquals(Boolean.FALSE, call(installed::isAppInstalled));
        assertEquals(Boolean.TRUE, call(installed::launchAppStore));
        assertEquals(APP, lg.getStorePage());
        assertEquals(Boolean.TRUE, call(installed::confirmAppInstall));
        assertEquals(Boolean.TRUE, call(installed::pollAppInstalled));
        connect(installedLg, lg, APP);
        unlaunch();
    }
}
