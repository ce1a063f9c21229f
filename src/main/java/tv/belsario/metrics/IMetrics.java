package tv.belsario.metrics;

/**
 * A sink for metrics events.
 */
public interface IMetrics {
    void log(MetricsEvent event, MetricsProperties properties);
}
