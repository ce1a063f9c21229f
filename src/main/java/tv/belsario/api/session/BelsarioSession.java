package tv.belsario.api.session;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * Represents all aspects of an active session with a Belsario-enabled screen.
 */
public class BelsarioSession {

    private DeviceController mDeviceController;
    private BelsarioScreen mBelsarioScreen;
    private VolumeClient mVolumeClient;
    private VideoClient mVideoClient;


    /**
     * Always throws, so sessions come only from the DeviceInstance constructor.
     */
    private BelsarioSession() {
        throw new RuntimeException("Must initialize BelsarioSession with a DeviceInstance");
    }

    /**
     * Public only so tests can construct it. Elsewhere it is meant to be package-private.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public BelsarioSession(DeviceInstance device) {
        mBelsarioScreen = new BelsarioScreen(device);
        mVolumeClient = new VolumeClient(device.mDeviceController);
        // Uses the shared CurrentVideoModel.getInstance(), not a model tied to this device.
        mVideoClient = new VideoClient(CurrentVideoModel.getInstance());
        mDeviceController = device.mDeviceController;
    }

    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        // With no device controller, the event is dropped without notice.
        if (null != mDeviceController) {
            mDeviceController.sendEventWithName(name, data);
        }
    }

    /**
     * Returns the Belsario screen being controlled.
     *
     * @return BelsarioScreen
     */
    public BelsarioScreen getBelsarioScreen() {
        return mBelsarioScreen;
    }

    /**
     * Returns an object to interact with the volume on the screen.
     *
     * @return VolumeClient
     */
    public VolumeClient getVolumeClient() {
        return mVolumeClient;
    }

    /**
     * Returns an object to interact with the video controllers on the screen.
     *
     * @return VideoClient
     */
    public VideoClient getVideoClient() {
        return mVideoClient;
    }

    /**
     * Called by the session manager when the state leaves CONNECTED. Afterwards the video client
     * ignores commands.
     */
    void tearDown() {
        mVolumeClient.tearDown();
        mVideoClient.tearDown();
    }

}
