/*
 * Checks how SmsWhiteList splits the configured list and matches a number by its digits alone.
 */
package ru.ixsarix.weartracker.common

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.weartracker.common.sms.SmsWhiteList
import ru.ixsarix.weartracker.wearApp

@RunWith(RobolectricTestRunner::class)
class SmsWhiteListTest {
    @Test
    fun numbersMatchOnTheirDigitsOnly() {
        wearApp()
        // Commas and newlines split entries, "+7 (900) 123-45-67" keeps only the digits
        // 79001234567, and "101;102" stays one entry.
        TrackerApp.config.smsWhiteList = "+7 (900) 123-45-67, 112\n101;102"
        SmsWhiteList.update()
        assertTrue(SmsWhiteList.contains("79001234567"))
        assertTrue(SmsWhiteList.contains("112"))
        // Digits must match a whole entry: a leading 8 instead of 7 fails, and so does an unlisted
        // 1234.
        assertFalse(SmsWhiteList.contains("89001234567"))
        assertFalse(SmsWhiteList.contains("1234"))
        assertFalse(SmsWhiteList.contains("101")) // ';' is no separator
        // "+" has no digits and matches no entry.
        assertFalse(SmsWhiteList.contains("+"))
    }
}
