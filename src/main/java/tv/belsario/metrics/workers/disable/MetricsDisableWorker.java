package tv.belsario.metrics.workers.disable;

/**
 * Switch for sending metrics events to the metrics endpoint. BelsarioAnalyticsManager flips it;
 * BelsarioMetrics reads it before each send. Listener notifications are not affected.
 */
public class MetricsDisableWorker {
    public static boolean disableAllEvents = false;
}
