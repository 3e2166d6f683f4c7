/*
 * Declares the watch's tracker as a plain TrackerTracker subclass.
 */
package ru.ixsarix.weartracker

import ru.ixsarix.weartracker.common.TrackerTracker

class WearTracker : TrackerTracker()
