package tv.belsario.homeos.discovery

/**
 * A screen device as the Home OS API shows it. deviceId is the SDK's unique device ID.
 */
data class HomeDevice(
    val deviceId: String,
    val friendlyName: String?,
    val modelName: String?,
    val modelNumber: String?,
    val manufacturer: String?,
    val type: HomeDeviceType
)
