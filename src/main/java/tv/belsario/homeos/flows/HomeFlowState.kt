package tv.belsario.homeos.flows

/**
 * Where a flow starts: its usual first step, or the device selection (with options.device as
 * the device to select, when given).
 */
enum class HomeFlowState {
    DEFAULT,
    SELECT_DEVICE
}
