/*
 * Wraps a device controller: start first delegates to the wrapped client, then reports a new TV
 * view for the same video to MetricsAdapter.
 */
package tv.belsario.model.controllers.devices.extensions.metrics;

import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;

public class MetricsExtension extends DeviceClientExtension {
    public MetricsExtension(DeviceController inDeviceClient) {
        super(inDeviceClient);
    }

    @Override
    public void start(VideoInfo video, long startTime) {
        super.start(video, startTime);
        MetricsAdapter.newTVView(video);
    }
}
