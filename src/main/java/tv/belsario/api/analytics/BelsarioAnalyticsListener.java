package tv.belsario.api.analytics;

import org.json.JSONObject;

/**
 * Host listener of the analytics events that BelsarioAnalyticsManager passes on.
 */
public interface BelsarioAnalyticsListener {

    void onAnalyticsEvent(BelsarioAnalyticsManager.VZBAnalyticsEventType eventType, JSONObject attributes);
}
