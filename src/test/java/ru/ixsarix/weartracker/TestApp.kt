package ru.ixsarix.weartracker

import org.robolectric.RuntimeEnvironment
import ru.ixsarix.weartracker.common.TrackerApp

/**
 * The WearApp that Robolectric started from the manifest for this test. TrackerApp keeps its lists
 * in its companion, which outlives one test's app: only this app's nine sensors stay, and the
 * place lists start empty.
 */
fun wearApp(): WearApp {
    val app = RuntimeEnvironment.getApplication() as WearApp
    TrackerApp.sensors.retainAll(TrackerApp.sensors.takeLast(9))
    TrackerApp.places.clear()
    TrackerApp.knownWifi.clear()
    TrackerApp.visibleWifi.clear()
    TrackerApp.inPlace = null
    return app
}
