package ru.ixsarix.weartracker.common

// сортировка имен файлов сообщений по числовому префиксу до точки
class RestoreMessagesComparator : Comparator<String> {

    override fun compare(o1: String, o2: String): Int {
        // Numeric, not text order: "9.msg" sorts before "10.msg". A non-numeric prefix sorts as 0.
        var id1 = o1.substringBefore(".").toLongOrNull() ?: 0L
        var id2 = o2.substringBefore(".").toLongOrNull() ?: 0L
        return compareValues(id1, id2)
    }
}
