package ru.ixsarix.weartracker.common.sms

import ru.ixsarix.weartracker.common.TrackerApp

/**
 * The numbers allowed to send SMS commands (setting sms_white_list: numbers separated by commas or
 * new lines; ';' separates the fields of the config messages that carry the list). Numbers match
 * on their digits: "+7 (900) 123-45-67" is "79001234567".
 */
object SmsWhiteList {
    private val numbers = mutableSetOf<String>()

    private fun normalize(phone: String) = phone.filter { it.isDigit() }

    fun update() {
        numbers.clear()
        TrackerApp.config.smsWhiteList.split(',', '\n').map { normalize(it) }
            .filter { it.isNotEmpty() }.forEach { numbers.add(it) }
    }

    fun contains(phone: String): Boolean = normalize(phone).let { it.isNotEmpty() && it in numbers }
}
