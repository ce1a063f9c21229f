/*
 * Display states of the mini cast bar, each carrying its own name as a string.
 */
package tv.belsario.ui.minicontroller.viewmodel

enum class MiniCastBarState(val state: String) {
    NO_DEVICE_AVAILABLE("NO_DEVICE_AVAILABLE"),
    NOT_CONNECTED("NOT_CONNECTED"),
    CONNECTED("CONNECTED"),
    CONNECTING("CONNECTING"),
    PLAYING("PLAYING"),
}
