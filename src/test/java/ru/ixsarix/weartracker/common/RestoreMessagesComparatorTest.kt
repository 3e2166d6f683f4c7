/*
 * Checks that RestoreMessagesComparator orders stored message file names by their number rather
 * than as text.
 */
package ru.ixsarix.weartracker.common

import org.junit.Assert.assertEquals
import org.junit.Test

class RestoreMessagesComparatorTest {
    @Test
    fun unsentMessagesAreResentInNumericOrder() {
        val files = listOf("10.json", "9.json", "x.json", "100.json", "2.json")
        // x.json has no number and is expected first, and 10 sorting after 9 shows the order is
        // numeric.
        assertEquals(listOf("x.json", "2.json", "9.json", "10.json", "100.json"),
            files.sortedWith(RestoreMessagesComparator()))
    }
}
