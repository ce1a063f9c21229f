package tv.belsario;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the config the start job rests on: the host's production flag picks the config server,
 * the config kept from the last fetch is loaded at start, and a fetch fails on a 404 or on a config
 * that sets the SDK inactive (production's server here is a path the stand-in answers with 404). One method: the SDK's singletons outlive Robolectric's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class ConfigRulesTest {

    @Test
    public void urlModeKeptConfigAndFailedFetches() throws Exception {
        StandIns.start();
        BelsarioContext sdk = BelsarioContext.getInstance();
        ConfigManager config = ConfigManager.getInstance();
        ConfigManager.setBaseURL(URLMode.PRODUCTION, StandIns.config.getBaseURL() + "/none");

        // Not production: the staging server answers
        AtomicReference<Object> staging = start(new BelsarioOptions.Builder().enableProduction(false).build());
        TestHost.setWifi(true);
        TestHost.waitFor("staging fetch", () -> null != staging.get());
        assertEquals(Boolean.TRUE, staging.get());
        assertEquals(ConfigMode.CLOUD_CONFIG_MODE, config.getConfigMode());

        // Production: the kept config is loaded at once, then the production server's 404 fails the fetch
        AtomicReference<Object> production = start(new BelsarioOptions.Builder().build());
        assertEquals(ConfigMode.CACHED_CONFIG_MODE, config.getConfigMode());
        assertTrue(config.getAllowedDeviceSet().contains("roku"));
        TestHost.waitFor("production fetch", () -> null != production.get());
        assertTrue(production.get() instanceof BelsarioError);
        assertEquals(SDKMode.INACTIVE, config.getSdkMode());
        assertFalse(sdk.isSDKActive());

        // A config that sets the SDK inactive fails the fetch
        ConfigManager.setBaseURL(URLMode.PRODUCTION, StandIns.config.getBaseURL());
        JSONObject item = StandIns.config.getConfig(SampleApplication.APP_ID);
        item.put("sdkMode", "INACTIVE");
        assertEquals("SDK_INACTIVE", fetch(config));
        assertEquals(SDKMode.INACTIVE, config.getSdkMode());
        item.remove("sdkMode");
    }

    /** Starts the SDK as the host does; the reference gets TRUE or the error of the first fetch. */
    private static AtomicReference<Object> start(BelsarioOptions options) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        BelsarioContext.getInstance().start(SampleApplication.APP_ID, TestHost.app().videos, options, new ISDKInitCallback() {
            @Override
            public void onSuccess() {
                outcome.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(BelsarioError error) {
                outcome.set(error);
            }
        });
        return outcome;
    }

    /** The error code of a config fetch, or ACTIVE. */
    private static String fetch(ConfigManager config) {
        AtomicReference<String> outcome = new AtomicReference<>();
        config.fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                outcome.set(mode.name());
            }

            @Override
            public void onFailure(BelsarioError error) {
                outcome.set(error.getError());
            }
        });
        TestHost.waitFor("config fetch", () -> null != outcome.get());
        return outcome.get();
    }
}
