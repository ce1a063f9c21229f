package tv.belsario.homeos.flows

import android.content.Context

import tv.belsario.homeos.discovery.HomeDevice

/**
 * context must be an Activity for a flow to start.
 */
class HomeFlowOptions @JvmOverloads constructor(
    val context: Context?,
    val device: HomeDevice? = null
)
