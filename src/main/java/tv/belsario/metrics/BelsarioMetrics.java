package tv.belsario.metrics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.workers.disable.MetricsDisableWorker;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;
import tv.belsario.utils.model.session.app.AppSessionModel;

/**
 * Sends each metrics event: the event's properties, the host's custom attributes and
 * "EVENT" = the event name, as one JSON object. It goes to the SDK's listeners as the local
 * broadcast METRICS_EVENT_NOTIFICATION, and, unless MetricsDisableWorker.disableAllEvents is set,
 * by HTTP POST to the metrics endpoint that the config names.
 */
public class BelsarioMetrics implements IMetrics {
    private static final String LOG_TAG = BelsarioMetrics.class.getSimpleName();

    public static final String ACTION_METRICS_EVENT_NOTIFICATION = "tv.belsario.METRICS_EVENT_NOTIFICATION";
    public static final String EXTRA_METRICS_EVENT = "tv.belsario.EXTRA.METRICS_EVENT";

    private final Context mContext;
    private final ConfigManager mConfigManager;

    public BelsarioMetrics(Context context, ConfigManager configManager) {
        mContext = context;
        mConfigManager = configManager;
    }

    @Override
    public void log(MetricsEvent event, MetricsProperties properties) {
        // The host's attributes go in first, so the SDK's own keys win on a clash
        JSONObject eventJson = new JSONObject();
        try {
            copyInto(eventJson, AppSessionModel.getInstance().getCustomAttributes());
            copyInto(eventJson, properties.getProperties());
            eventJson.put("EVENT", event.name());
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Failed to build " + event.name() + " event", e);
            return;
        }

        Intent intent = new Intent(ACTION_METRICS_EVENT_NOTIFICATION);
        intent.putExtra(EXTRA_METRICS_EVENT, eventJson.toString());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        if (MetricsDisableWorker.disableAllEvents) {
            Logger.v(LOG_TAG, "Metrics disabled, not sending " + event.name());
            return;
        }

        String metricsUrl = mConfigManager.getMetricsURL();
        if (TextUtils.isEmpty(metricsUrl)) {
            Logger.v(LOG_TAG, "No metrics endpoint, not sending " + event.name());
            return;
        }

        final String eventName = event.name();
        AsyncHttp.getInstance().postJSON(metricsUrl, eventJson, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.v(LOG_TAG, "Sent " + eventName + " event, status = " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(LOG_TAG, "Failed to send " + eventName + " event, status = " + statusCode + " " + error);
            }
        });
    }

    private static void copyInto(JSONObject target, JSONObject source) throws JSONException {
        if (null == source) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }
}
