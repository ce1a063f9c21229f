/*
 * Callback that receives the new volume together with the current mute state.
 */
package tv.belsario.model.controllers.devices.base;

public interface IVolumeStatusListener {
    void onVolumeChanged(float newVolume, boolean isMute);
}
