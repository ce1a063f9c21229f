package tv.belsario.homeos.flows

enum class HomeFlowType {
    CAST
}
