package ru.ixsarix.weartracker.common

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.sql.Timestamp
import java.time.ZonedDateTime
import java.util.TimeZone
import ru.ixsarix.lib.Logger
import ru.ixsarix.lib.duration2string
import ru.ixsarix.lib.toStringFmt

/**
 * Статистика
 *
 * - время последнего запуска
 * - количество запусков (перезапусков приложения)
 * - количество отправленных сообщений
 * - время работы сервиса мониторинга
 *
 * Данные сохраняются и восстанавливаются из общих настроек приложения (app pref)
 */
data class TrackerStat(
    // стандартный логгер
    val logger: Logger,
    // папка для хранения статистики
    val statDir : File,
    // формат выводимого времени
    val timeFmt: Int = 0
    ) {

    private val logTag = "WearTracker.Stat"

    // файл статистики в CSV
    private val statFile = File(statDir, "stat.csv")

    // настройки приложения
    private  val statPref = TrackerApp.instance.getSharedPreferences(this::class.java.simpleName, 
    Context.MODE_PRIVATE)
    // текущее время старта
    var start = System.currentTimeMillis()

    // предыдущее время старта
    private var prevStart = 0L

    // количество (re)starts за сеанс (сутки)
    var launches = 0

        private set

    // количетво отправленных сообщений за сеанс (сутки)
    var messages = 0
        private set

    // количетво отправленных звонков за сеанс (сутки)
    var calls = 0
        private set

    fun log(msg: String) {
        logger.d(logTag, msg)
    }

    // время старта
    private val startDate: ZonedDateTime
        get() {
            val dt = Timestamp(start)
            val tz = TimeZone.getDefault().toZoneId()
            val res = dt.toInstant().atZone(tz)
            return res
        }

    // предыдущее время старта
    private val prevDate: ZonedDateTime
        get() {
            val dt = Timestamp(prevStart)
            val tz = TimeZone.getDefault().toZoneId()
            val res = dt.toInstant().atZone(tz)
            return res
        }

    // длительность последнего запуска
    val dur: Int
        get() {
            // Inside its own initializer the local name still means the property; while stop is 0
            // the run lasts until now. Whole seconds, truncated: start 10:00:00.000 and now
            // 10:02:30.900 give 150.
            val stop = if (stop == 0L) System.currentTimeMillis() else stop
            return ((stop - start) / 1000).toInt()
        }

    // накопленная продолжительность работы сервиса (сек)
    val duration: Int
        get() = savedDuration + dur

    // время остановки
    private var stop = 0L

    // сохраненная продолжительность работы из предпочтений
    private var savedDuration = 0

    // признак восстановления из настроек
    private var restored = false

    /**
     * Must stay below the declarations of stop, savedDuration and restored: initializers run in
     * textual order, so a field declared after this block would overwrite what restore() loads.
     */
    init {
        // старт счетчика
        start = System.currentTimeMillis()
        // востанавливаем значения
        restore()
    }

    // увеличиваем счетчик отправленных сообщений
    fun incMessages(v: Int = 1) {
        // Any day rollover runs first, so the old day's counts are written and reset before this
        // one is added.
        checkDate()
        messages += v
    }

    // увеличиваем счетчик звонков
    fun incCalls(v: Int = 1) {
        checkDate()
        calls += v
    }

    // очистить значения
    fun clear() {
        log("clear")
        prevStart = start
        start = System.currentTimeMillis()
        savedDuration = 0
        launches = 1
        messages = 0
        calls = 0
        restored = false
    }

    fun restore() {

        log("restore ...")

        // clear() resets restored, so a restore after clear() reads the preferences again.
        if (restored) {
            log("  -> already restored")
            return
        }

        // восстанавливаем старые (вчерашние) значения
        start = System.currentTimeMillis()
        // 0 when nothing was saved yet, which makes checkDate() skip the day comparison.
        prevStart = statPref.getLong("start", 0L)
        savedDuration = statPref.getInt("duration", 0)
        // Saved launches plus this one.
        launches = statPref.getInt("launches", 0) + 1
        messages = statPref.getInt("messages", 0)
        calls = statPref.getInt("calls", 0)
        restored = true
        log("  -> $this")

        // чистим если день старта изменился
        checkDate()
    }

    // сохранение статистики в настройки
    fun save() {
        log("save ...")
        // Stores the accumulated total. restore() resets start to now, so the next run adds only
        // its own seconds. apply() writes asynchronously.
        statPref.edit()
            .putLong("start", start)
            .putInt("duration", duration)
            .putInt("launches", launches)
            .putInt("messages", messages)
            .putInt("calls", calls)
            .apply()
        log("  -> $this")
    }

    // проверяем не изменился ли день старта
    private fun checkDate() {
        if (prevStart > 0) {
            // The dates are compared, each side in the current default time zone.
            if (prevDate.toLocalDate() != startDate.toLocalDate()) {
                log("check date: ${prevDate.toStringFmt()} != ${startDate.toStringFmt()}")
                // Written before clear(), since the row reads prevDate and the counters that
                // clear() resets.
                writeCSV()
                clear()
                // clear() left prevStart at the old start; pointing it at the new start keeps
                // later checks from rolling over again.
                prevStart = start
            }
        }
    }

    // CSV заголовок
    private val csvHeader
        get() = "date;duration;launches;messages;calls;"

    // CSV запись
    private val csvRow
        get() = "${prevDate.toStringFmt()};$duration;$launches;$messages;$calls;"

    // записываем в CSV статистику
    private fun writeCSV() {
        log("write stat.csv ...")
        try {
            if (! statDir.exists()) {
                val res = statDir.mkdir()
                log("  create dir ${statDir}: ${res}")
            }
            if (! statFile.exists()) {
                log("  write header")
                statFile.writeText(csvHeader + "\n")
            }
            val row = csvRow
            if (statFile.length() >= 1000) {
                // записываем заголовок + строки без первых 10
                log("  rotate")
                val data = Files.readAllLines(statFile.toPath(), Charset.defaultCharset())
                val data2 = listOf(csvHeader) + data.drop(10) + listOf(row, "")
                statFile.writeText(data2.joinToString("\n"))
                log ("    ${data.size} -> ${data2.size}")
            } else {
                // дописываем запись
                log("  append")
                Files.write(statFile.toPath(), (row + "\n").toByteArray(Charsets.UTF_8), StandardOpenOption.APPEND)
            }
            log("  -> $row")
        } catch (e: Exception) {
            // Any I/O failure is only logged; checkDate() still calls clear() afterwards, so that
            // day's row is not kept.
            log("  X: ${e.message}")
        }
    }

    /**
     * Seconds times 1000L gives milliseconds as a Long, so the product cannot overflow Int.
     */
    override fun toString() = "date=${startDate.toStringFmt()} dur=$dur duration=${duration2string(duration * 1000L)} launches=$launches messages=$messages calls=$calls"
}
