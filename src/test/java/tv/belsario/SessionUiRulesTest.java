package tv.belsario;

import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModel.DeviceState;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFragment;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFragmentV2;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.ClassicSwitchVideoCardFragment;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.StyleableSwitchVideoCardFragment;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.presentations.views.DeviceListItemView;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Session and UI config rules: the states the current device model refuses and the list row of a
 * TV being powered on, the card a card type picks over its layout's default, and the screen type
 * put into the UI texts. The SDK keeps the context of the first test's app, so the test that
 * changes the screen runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class SessionUiRulesTest {

    @Test
    public void deviceModelRefusesOutOfTurnStates() {
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        DeviceInstance tv = device("tv-1");
        DeviceInstance other = device("tv-2");
        DeviceInstance phone = DeviceInstance.getLocalDevice();

        // Nothing selected: a connecting state is refused
        assertFalse(model.setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, tv));
        assertEquals(DeviceState.DISCONNECTED, model.getSelectedDeviceState());

        // On the phone: connecting states and another device's disconnection are refused
        model.select(phone);
        assertFalse(model.setStateAndDevice(DeviceState.SCREEN_CONNECTION_STARTED, tv));
        assertFalse(model.setStateAndDevice(DeviceState.DISCONNECTED, other));
        assertTrue(model.isLocalDeviceSelected());

        // A selected TV may start connecting; deselecting it leaves nothing selected
        model.select(tv);
        assertTrue(model.setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, tv));
        assertSame(tv, model.getSelectedDevice());
        model.deselect();
        assertEquals(DeviceState.DISCONNECTED, model.getSelectedDeviceState());
        assertNull(model.getSelectedDevice());

        // A pre-selected TV being powered on: its list row shows the power indicator
        model.select(tv);
        model.preSelect(other);
        assertTrue(model.setStateAndDevice(DeviceState.SCREEN_POWER_ON_STARTED, null));
        DeviceListItemView row = new DeviceListItemView(new ContextThemeWrapper(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_Belsario), R.style.Widget_Belsario_DeviceListItemView));
        row.setDevice(other);
        assertEquals(View.VISIBLE, row.findViewById(R.id.deviceListItem_turningOn).getVisibility());
        model.deselect();
    }

    @Test
    public void cardTypeOverridesItsLayoutsCard() {
        BelsarioContext sdk = BelsarioContext.getInstance();
        LayoutsConfig futura = LayoutsConfig.getDefaultLayoutForBelsarioFutura();
        sdk.setUiConfig(futura);
        assertEquals(PlayerCardFragmentV2.class, card(PlayerCardContract.View.class));
        assertEquals(StyleableSwitchVideoCardFragment.class, card(SwitchVideoCardContract.View.class));

        futura.setPlayerCardType(LayoutsConfig.CardType.CLASSIC);
        futura.setSwitchVideoCardType(LayoutsConfig.CardType.CLASSIC);
        sdk.setUiConfig(futura);
        assertEquals(PlayerCardFragment.class, card(PlayerCardContract.View.class));
        assertEquals(ClassicSwitchVideoCardFragment.class, card(SwitchVideoCardContract.View.class));
    }

    @Test
    public void appTextsNameTheScreenType() {
        UiConfigManager ui = UiConfigManager.getInstance();
        assertEquals("Cast to TV or play on phone", ui.getCardSmartPlaySubTitle());
        RuntimeEnvironment.setQualifiers("sw720dp");
        assertEquals("Cast to TV or play on tablet", ui.getCardSmartPlaySubTitle());
    }

    private static DeviceInstance device(String id) {
        DeviceInstance device = new DeviceInstance();
        device.mBelsarioUniqueDeviceID = id;
        device.mFriendlyName = id;
        device.setDeviceType(DeviceType.ROKU);
        return device;
    }

    private static Class<?> card(Class<?> contract) {
        return BelsarioUi.getLayoutsFactory().create(contract.getName()).getClass();
    }
}
