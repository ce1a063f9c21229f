package tv.belsario.config.api

/**
 * Questions answered from the screen device configs.
 */
class ConfigHelper {
    companion object {
        /**
         * True when the receiver of the device type is the VGA receiver or another receiver that
         * hosts applets, false otherwise or without a config.
         */
        fun isTargetAppReceiverWithApplets(configName: String): Boolean {
            val targetAppType = try {
                ConfigManager.getInstance().getScreenDeviceConfig(configName)?.mTargetAppType
            } catch (e: ConfigDBException) {
                null
            }
            return targetAppType == TargetAppType.VGA || targetAppType == TargetAppType.RECEIVER_WITH_APPLETS
        }
    }
}
