package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController

// Fetches the map link for the current location from the controller.
internal suspend fun stageCurrentLocation(controller: GreywallController): String = controller.currentLocationMapLink()
