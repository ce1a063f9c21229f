/*
 * Turns internal metrics broadcasts into public analytics callbacks. The constructor builds two
 * allow-lists, one of MetricsEvent types and one of attribute keys, then registers a local
 * broadcast receiver; each received intent goes through onMetricsEvent, which parses the JSON
 * payload, drops events not on the list, maps the rest to a VZBAnalyticsEventType, strips
 * attributes not on the list and hands the result to every registered listener. enable() and
 * disable() are separate from this path: they flip a static flag on MetricsDisableWorker that all
 * instances share.
 */
package tv.belsario.api.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.workers.disable.MetricsDisableWorker;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.Logger;

/**
 * Belsario Analytics Manager
 *
 * Manages listener for analytics events, and allows enabling / disabling
 * of in-SDK analytics logging
 */
public class BelsarioAnalyticsManager {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final String LOG_TAG = BelsarioAnalyticsManager.class.getSimpleName();

    /**
     * Public event types reported to listeners; the three device-selection values all come from
     * the one DEVICE_SELECTION_CARD_SHOWN metrics event, split by entry point. Unsupported marks
     * an event that maps to nothing, and such events are not passed on.
     */
    public enum VZBAnalyticsEventType {

        VZBAnalyticsEventTypeCastIntroductionCardShown,

        VZBAnalyticsEventTypeSmartInstallCardShown,

        // Device selection card shown from the cast icon entry point
        VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown,

        // Device selection card shown from the smart play entry point
        VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown,

        //Coming from smart notification
        VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown,

        // When cast device is selected
        VZBAnalyticsEventTypeScreenDeviceSelected,

        // When Play on phone is selected
        VZBAnalyticsEventTypePlayOnPhoneSelected,

        // When Play on Screen is selected
        VZBAnalyticsEventTypePlayOnTVSelected,

        // Unsupported Types
        VZBAnalyticsEventTypeUnsupported,
    }

    // ------------------------------------------------------------------------
    // Private Members
    // ------------------------------------------------------------------------
    private Context mContext;

    /**
     * A copy-on-write set, so adding the same listener twice keeps one entry, and a listener can
     * add or remove listeners inside its callback without disturbing the loop in
     * notifyAnalyticsEvent, which walks a snapshot.
     */
    @VisibleForTesting
    public CopyOnWriteArraySet<BelsarioAnalyticsListener> mAnalyticsEventListeners;

    private List<MetricsEvent> allowedMetricsEventTypes;
    private List<MetricsProperties.Key> allowedMetricsAttributes;
    /**
     * Both allow-lists are filled before the receiver is registered, so they are in place before
     * any broadcast can reach onMetricsEvent.
     */
    public BelsarioAnalyticsManager(Context context) {
        mAnalyticsEventListeners = new CopyOnWriteArraySet<>();
        addAllowedMetricsEventTypes();
        addAllowedMetricsAttributes();
        registerBroadcastReceiver(context);
    }

    /**
     * Six events are allowed; matching is by enum name, so the payload's EVENT string must equal
     * the name exactly, e.g. "DEVICE_SELECTED".
     */
    private void addAllowedMetricsEventTypes() {
        allowedMetricsEventTypes = new ArrayList<>();
        allowedMetricsEventTypes.add(MetricsEvent.CAST_INTRODUCTION_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.SMART_INSTALL_CARD_SHOWN);
        allowedMetricsEventTypes.add(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN); // part of smart play + smart notification + cast icon
        allowedMetricsEventTypes.add(MetricsEvent.DEVICE_SELECTED);
        allowedMetricsEventTypes.add(MetricsEvent.NEW_MOBILE_VIEW);
        allowedMetricsEventTypes.add(MetricsEvent.NEW_TV_VIEW);
    }

    /**
     * Only these ten keys survive getAllowedAnalyticsAttributes; others, such as SDK_ENTRY_POINT,
     * are still read for mapping but never reach listeners.
     */
    private void addAllowedMetricsAttributes() {
        allowedMetricsAttributes = new ArrayList<>();
        allowedMetricsAttributes.add(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_DEVICE_TYPE);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_DEVICE_ID);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_FRIENDLY_NAME);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_MODEL_NAME);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_MODEL_NUMBER);
        allowedMetricsAttributes.add(MetricsProperties.Key.SCREEN_MANUFACTURER);
        allowedMetricsAttributes.add(MetricsProperties.Key.VIDEO_ID);
        allowedMetricsAttributes.add(MetricsProperties.Key.VIDEO_TITLE);
        allowedMetricsAttributes.add(MetricsProperties.Key.VIDEO_IS_LIVE);
    }

    // ------------------------------------------------------------------------
    // PUBLIC - Analytics Logging Controls
    // ------------------------------------------------------------------------
    /**
     * Disable {@link MetricsEvent} and {@link MetricsProperties} of Belsario SDK
     */
    public void disable() {
        Logger.i(LOG_TAG, "Disable all events");
        // Static field, so this affects metrics for the whole process, not just this manager;
        // onMetricsEvent does not read this flag.
        MetricsDisableWorker.disableAllEvents = true;
    }

    /**
     * Enable {@link MetricsEvent} and {@link MetricsProperties} of Belsario SDK
     * <p>
     * If disabled, may explicitly enable again.
     */
    public void enable() {
        Logger.i(LOG_TAG, "Enable all events");
        MetricsDisableWorker.disableAllEvents = false;
    }

    // ------------------------------------------------------------------------
    // PUBLIC - Notify Analytics Listeners
    // ------------------------------------------------------------------------
    /**
     * Add listener for {@link VZBAnalyticsEventType}
     */
    public void addAnalyticsListener(BelsarioAnalyticsListener listener) {
        mAnalyticsEventListeners.add(listener);
    }

    /**
     * Remove listener for {@link VZBAnalyticsEventType}
     *
     * @param listener {@link BelsarioAnalyticsListener}
     */
    public void removeAnalyticsListener(BelsarioAnalyticsListener listener) {
        mAnalyticsEventListeners.remove(listener);
    }

    private void notifyAnalyticsEvent(VZBAnalyticsEventType eventType, JSONObject attributes) {
        for (BelsarioAnalyticsListener listener : mAnalyticsEventListeners) {
            // The set accepts null, so a null passed to addAnalyticsListener is stored and skipped
            // here.
            if (null != listener) {
                Logger.i(LOG_TAG, "Notifying listener = " + listener
                        + " with eventType = " + eventType + "\n Attrributes = "
                        + (null == attributes ? "" : attributes.toString()));
                // Every listener gets the same attributes object, so a change one listener makes
                // to it is seen by the ones called after it.
                listener.onAnalyticsEvent(eventType, attributes);
            }
        }
    }

    // ------------------------------------------------------------------------
    // PRIVATE - Broadcast Receiver
    // ------------------------------------------------------------------------
    private void registerBroadcastReceiver(Context context) {
        // Only intents sent with this action through the local broadcast manager reach
        // mEventReceiver; its field initializer runs before the constructor body, so the receiver
        // is already set when this is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(mEventReceiver, new IntentFilter("tv.belsario.METRICS_EVENT_NOTIFICATION"));
    }

    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMetricsEvent(intent);
        }
    };

    /**
     * Handles a received metrics event broadcast
     */
    @VisibleForTesting
    public void onMetricsEvent(Intent intent) {
        // Intents missing extras or the payload key fall through with no log; a payload that is
        // not valid JSON throws and is logged at error level below.
        if (null != intent &&
                null != intent.getExtras() &&
                intent.getExtras().containsKey("tv.belsario.EXTRA.METRICS_EVENT")) {
            try {
                String eventWithAttributesString = intent.getExtras().getString("tv.belsario.EXTRA.METRICS_EVENT");
                if (null != eventWithAttributesString) {
                    JSONObject eventWithAttributes = new JSONObject(eventWithAttributesString);

                    // optString yields an empty string when EVENT is absent, which matches no
                    // allowed name and so is logged as ignored.
                    String event = eventWithAttributes.optString("EVENT");
                    Logger.i(LOG_TAG, "Received event = " + event);

                    // Trace: for
                    // {"EVENT":"DEVICE_SELECTION_CARD_SHOWN","SDK_ENTRY_POINT":"SMART_PLAY","IS_FROM_SMARTNOTIFICATION":true,"VIDEO_ID":"v1"}
                    // the loop matches the third entry, the type becomes
                    // SmartNotificationDeviceSelectionCardShown, and listeners receive
                    // {"IS_FROM_SMARTNOTIFICATION":true,"VIDEO_ID":"v1"}.
                    boolean allowableMetricsEvent = false;
                    for (MetricsEvent metricsEvent : allowedMetricsEventTypes) {
                        if (metricsEvent.name().equals(event)) {
                            allowableMetricsEvent = true;
                            VZBAnalyticsEventType analyticsEventType = getAllowedAnalyticsEventType(metricsEvent, eventWithAttributes);
                            // An Unsupported mapping ends the loop without notifying, yet the flag
                            // is already true, so the "Ignore" log below is not written for it.
                            if (analyticsEventType == VZBAnalyticsEventType.VZBAnalyticsEventTypeUnsupported) {
                                break;
                            }

                            JSONObject attributes = getAllowedAnalyticsAttributes(eventWithAttributes);

                            notifyAnalyticsEvent(analyticsEventType, attributes);
                            break;
                        }
                    }

                    if (!allowableMetricsEvent) {
                        Logger.v(LOG_TAG, "Ignore notifying event=" + event);
                    }
                }

            } catch (JSONException exception) {
                Logger.e(LOG_TAG, "ERROR when notifying metrics event : ", exception);
            }
        }
    }

    /**
     * Only events from the allowed list are passed in, and each of those six has a case, so the
     * default branch yields Unsupported only for a list entry that has no matching case.
     */
    private VZBAnalyticsEventType getAllowedAnalyticsEventType(MetricsEvent metricsEvent, JSONObject metricsAttributes) {
        VZBAnalyticsEventType analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeUnsupported;
        switch (metricsEvent) {
            case CAST_INTRODUCTION_CARD_SHOWN:
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIntroductionCardShown;
                break;
            case SMART_INSTALL_CARD_SHOWN:
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartInstallCardShown;
                break;
            case DEVICE_SELECTION_CARD_SHOWN:
                analyticsEventType = getAnalyticsEventTypeForDeviceSelection(metricsAttributes);
                break;
            case DEVICE_SELECTED:
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypeScreenDeviceSelected;
                break;
            case NEW_MOBILE_VIEW:
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnPhoneSelected;
                break;
            case NEW_TV_VIEW:
                analyticsEventType = VZBAnalyticsEventType.VZBAnalyticsEventTypePlayOnTVSelected;
                break;
            default:
                break;
        }
        return analyticsEventType;
    }

    private VZBAnalyticsEventType getAnalyticsEventTypeForDeviceSelection(JSONObject metricsAttributes) {
        // optString returns an empty string for a missing key, so an absent entry point lands on
        // the final cast-icon return, as does any value other than CAST_ICON or SMART_PLAY.
        String sdkEntryPoint = metricsAttributes.optString(MetricsProperties.Key.SDK_ENTRY_POINT.name());
        if (null != sdkEntryPoint) {
            if (sdkEntryPoint.equals(EntryPointManager.EntryPoint.CAST_ICON.name())) {
                return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
            } else if (sdkEntryPoint.equals(EntryPointManager.EntryPoint.SMART_PLAY.name())) {
                // optBoolean gives false when the key is missing, so a smart play event without
                // the flag counts as plain smart play.
                boolean isFromSmartNotification = metricsAttributes.optBoolean(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION.name());
                if (isFromSmartNotification) {
                    return VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartNotificationDeviceSelectionCardShown;
                }
                return VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown;
            }
        }
        return VZBAnalyticsEventType.VZBAnalyticsEventTypeCastIconDeviceSelectionCardShown;
    }

    private JSONObject getAllowedAnalyticsAttributes(JSONObject metricsAttributes) throws JSONException {
        // Parses a second copy from text so keys can be removed from it while iterating the
        // original's keys, which avoids removing entries from the object under iteration.
        String attributesInText = metricsAttributes.toString();
        JSONObject filteredAttributes = new  JSONObject(attributesInText);
        Iterator<String> attributeKeysIterator = metricsAttributes.keys();
        while (attributeKeysIterator.hasNext()) {
            String key = attributeKeysIterator.next();
            boolean found = false;
            // Linear scan of the ten allowed names for each key; e.g. EVENT and SDK_ENTRY_POINT
            // match none and are removed, while VIDEO_ID is kept.
            for (MetricsProperties.Key allowedAttribute : allowedMetricsAttributes) {
                if (allowedAttribute.name().equals(key)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                filteredAttributes.remove(key);
            }
        }
        return filteredAttributes;
    }
}
