package tv.belsario.homeos.flows

/**
 * Home OS flows: starts one of the SDK's own UI flows at a given state.
 */
abstract class HomeFlows {
    abstract fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions)
}
