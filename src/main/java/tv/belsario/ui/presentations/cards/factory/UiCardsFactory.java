/*
 * Creates card views from a class name. Names of known card view interfaces map to a dedicated
 * factory class, which is loaded by reflection, built with this factory's layout config, given the
 * same config source and asked to create the card. Any other name is treated as a concrete card
 * class and instantiated through its public no-argument constructor. Reflection failures are
 * printed, logged and reported as a null result.
 */
package tv.belsario.ui.presentations.cards.factory;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardFactory;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardFactory;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardFactory;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardFactory;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeHelpCardFactory;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardFactory;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFactory;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardFactory;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardFactory;
import tv.belsario.utils.Logger;

public class UiCardsFactory extends BaseCardsFactory {

    private static final String LOG_TAG = "UILayoutsFactory";

    /**
     * Keys are the View interface names that callers pass to create, and values are factory class
     * names. Both come from class literals, so they match Class.getName output; the map is filled
     * once in an instance initializer of an anonymous HashMap subclass.
     */
    private static final Map<String, String> sFactoryMap = new HashMap<String, String>() {{
        put(CastIntroductionCardContract.View.class.getName(), CastIntroductionCardFactory.class.getName());

        put(SmartInstallCardContract.View.class.getName(), SmartInstallCardFactory.class.getName());

        put(FirstTimeCardContract.View.class.getName(), FirstTimeHelpCardFactory.class.getName());

        put(FindingDeviceCardContract.View.class.getName(), FindingDeviceCardFactory.class.getName());

        put(DeviceSelectionCardContract.View.class.getName(), DeviceSelectionCardFactory.class.getName());

        put(DeviceCardContract.View.class.getName(), DeviceCardFactory.class.getName());

        put(PairingCardContract.View.class.getName(), PairingCardFactory.class.getName());

        put(AppInstallCardContract.View.class.getName(), AppInstallCardFactory.class.getName());

        put(ManualAppInstallCardContract.View.class.getName(), ManualAppInstallCardFactory.class.getName());

        put(SwitchVideoCardContract.View.class.getName(), SwitchVideoCardFactory.class.getName());

        put(PlayerCardContract.View.class.getName(), PlayerCardFactory.class.getName());

        put(UnextendedPlayerCardContract.View.class.getName(), UnextendedPlayerCardFactory.class.getName());

    }};

    public UiCardsFactory(LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    // Overrides
    @Override
    @Nullable
    public BaseCardView create(String layoutClassName) {

        // Rejected up front because Class.forName throws on a null name, and NullPointerException
        // is not among the exceptions caught below.
        if (null == layoutClassName) {
            Logger.w(LOG_TAG, "Trying to create layout with null class name");
            return null;
        }

        try {

            // Check if we have a special factory for the layout class
            if (sFactoryMap.containsKey(layoutClassName)) {

                // For example, the name of PairingCardContract.View maps to PairingCardFactory,
                // which is instantiated here and then asked to create the card for that same name.
                String factoryClassName = sFactoryMap.get(layoutClassName);

                Class factoryClazz = Class.forName(factoryClassName);
                // The mapped factory must declare a constructor taking exactly one LayoutsConfig;
                // otherwise NoSuchMethodException is caught below.
                Constructor factoryConstructor = factoryClazz.getDeclaredConstructor(LayoutsConfig.class);

                // Each call builds a fresh factory instance; nothing is cached between calls.
                BaseCardsFactory baseCardsFactory = (BaseCardsFactory) factoryConstructor.newInstance(mUiLayoutConfig);

                // Passes on whatever config source this factory holds, which is null if
                // setConfigManager was never called.
                baseCardsFactory.setConfigManager(mUiConfigManager);

                // The sub-factory's result, including null, is returned as is.
                return baseCardsFactory.create(layoutClassName);
            }

            // Not found factory, assume that it is a regular card
            Class layoutClazz = Class.forName(layoutClassName);
            // getConstructor finds only a public no-argument constructor; a class without one ends
            // in NoSuchMethodException.
            Constructor layoutConstructor = layoutClazz.getConstructor();
            // A class that does not implement BaseCardView fails this cast with ClassCastException
            // instead of reaching the null return below.
            return (BaseCardView) layoutConstructor.newInstance();

        }
        catch (InstantiationException e) {
            // Each caught reflection failure is printed, then falls through to the error log and
            // the null return.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, because every successful path returns
        // inside the try.
        Logger.e(LOG_TAG, "Error creating BaseCardView for class = " + layoutClassName);

        return null;
    }
}
