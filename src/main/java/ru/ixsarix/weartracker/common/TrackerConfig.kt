/*
 * Keeps the app's settings in the default SharedPreferences behind typed properties, with a cache
 * for each setting. Each property forwards to a PrefValue holder that reads its key on first
 * access, caches the result, and writes a changed value straight back with its own apply. The
 * values array lists the settings that can also be read and written by key as strings, exported to
 * a map, saved to an XML file and loaded back. Load stages the file's entries on one editor,
 * applies them and then drops the cached values so the next reads see the new data. Holders left
 * out of that array are reached only through their properties.
 */
package ru.ixsarix.weartracker.common

import android.content.SharedPreferences
import android.util.Xml
import androidx.preference.PreferenceManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.Type
import org.xmlpull.v1.XmlPullParser
import ru.ixsarix.lib.Platform

/**
 * getValues reports versionName and isWatch, and isWatch also picks the default fast period.
 */
class TrackerConfig(val versionName: String, val isWatch: Boolean) {
    private val tag = TrackerApp.appTag + ".Config"
    private val logger = TrackerApp.logger

    private fun log(msg: String) = logger.i(tag, msg)
    private fun warn(msg: String) = logger.w(tag, msg)
    private fun err(msg: String) = logger.e(tag, msg)

    // Настройки
    private val _isFirstLaunch = BoolValue(this,PREF_FIRST_LAUNCH, true)
    /**
     * Each public setting below is a thin property over its holder. Reads return the cached or
     * stored value, and assignments go through setValue, which persists at once only when the
     * value differs from the cache.
     */
    var isFirstLaunch: Boolean
        get() = _isFirstLaunch.value
        set(v) {
            _isFirstLaunch.value = v
        }

    private val _isPolicyConfirmed = BoolValue(this,PREF_POLICY_CONFIRMED, false)
    var isPolicyConfirmed: Boolean
        get() = _isPolicyConfirmed.value
        set(v) {
            _isPolicyConfirmed.value = v
        }

    private val _isTrackingEnabled = BoolValue(this,PREF_TRACKING_ENABLED, false)
    var isTrackingEnabled: Boolean
        get() = _isTrackingEnabled.value
        set(v) {
            _isTrackingEnabled.value = v
        }

    private val _isServiceEnabled = BoolValue(this,PREF_SERVICE_ENABLED, false)
    var isServiceEnabled: Boolean
        get() = _isServiceEnabled.value
        set(v) {
            _isServiceEnabled.value = v
        }

    private val _usePlaces = BoolValue(this,PREF_USE_PLACES, false)
    var usePlaces: Boolean
        get() = _usePlaces.value
        set(v) {
            _usePlaces.value = v
        }

    /**
     * The bonded band address, bonded band id, band mode and band period holders are not in the
     * values array. They are not exported, saved, loaded or set by key, and clearCache does not
     * reset them.
     */
    private val _bondedBandAddress = StrValue(this,PREF_BONDED_BAND_ADDRESS, "")
    var bondedBandAddress: String
        get() = _bondedBandAddress.value
        set(v) {
            _bondedBandAddress.value = v
        }

    private val _bondedBandId = StrValue(this,PREF_BONDED_BAND_ID, "")
    var bondedBandId: String
        get() = _bondedBandId.value
        set(v) {
            _bondedBandId.value = v
        }

    private val _bandMode = IntValue(this,PREF_BAND_MODE)
    var bandMode: Int
        get() = _bandMode.value
        set(v) {
            _bandMode.value = v
        }

    private val _bandPeriod = IntValue(this,PREF_BAND_PERIOD)
    var bandPeriod: Int
        get() = _bandPeriod.value
        set(v) {
            _bandPeriod.value = v
        }

    private val _fastOnCharge = BoolValue(this,PREF_FAST_ON_CHARGE, false)
    var fastOnCharge: Boolean
        get() = _fastOnCharge.value
        set(v) {
            _fastOnCharge.value = v
        }

    private val _continuouslyTracking = BoolValue(this,PREF_CONTINUOUSLY_TRACKING, false)
    var continuouslyTracking: Boolean
        get() = _continuouslyTracking.value
        set(v) {
            _continuouslyTracking.value = v
        }

    private val _deviceId = StrValue(this,PREF_DEVICE_ID)
    var deviceId: String
        get() = _deviceId.value
        set(v) {
            _deviceId.value = v
        }

    /**
     * The watch device id, and lastLogRotated below, are likewise left out of the values array.
     */
    private val _watchDeviceId = StrValue(this,PREF_WATCH_DEVICE_ID)
    var watchDeviceId: String
        get() = _watchDeviceId.value
        set(v) {
            _watchDeviceId.value = v
        }

    private val _trackingServer = StrValue(this,PREF_TRACKING_SERVER, DEFAULT_TRACKING_SERVER)
    var trackingServer: String
        get() = _trackingServer.value
        set(v) {
            _trackingServer.value = v
        }

    private val _trackingPeriod = IntValue(this,PREF_TRACKING_PERIOD, DEFAULT_TRACKING_PERIOD)
    var trackingPeriod: Int
        get() = _trackingPeriod.value
        set(v) {
            _trackingPeriod.value = v
        }

    /**
     * The default depends on the device kind: 300 on a watch, 60 on a mobile.
     */
    private val _fastPeriod = IntValue(this,PREF_FAST_PERIOD, if (isWatch) DEFAULT_FAST_PERIOD_WATCH else DEFAULT_FAST_PERIOD_MOBILE)
    var fastPeriod: Int
        get() = _fastPeriod.value
        set(v) {
            _fastPeriod.value = v
        }

    private val _blockIncomingCalls = BoolValue(this,PREF_BLOCK_INCOMING_CALLS, false)
    var blockIncomingCalls: Boolean
        get() = _blockIncomingCalls.value
        set(v) {
            _blockIncomingCalls.value = v
        }

    private val _trackingMode = IntValue(this,PREF_TRACKING_MODE)
    var trackingMode: Int
        get() = _trackingMode.value
        set(v) {
            _trackingMode.value = v
        }

    private val _lastLogRotated = LongValue(this,PREF_LAST_LOG_ROTATED)
    var lastLogRotated: Long
        get() = _lastLogRotated.value
        set(v) {
            _lastLogRotated.value = v
        }

    private val _isSmsEnabled = BoolValue(this,PREF_IS_SMS_ENABLED, false)
    var isSmsEnabled: Boolean
        get() = _isSmsEnabled.value
        set(v) {
            _isSmsEnabled.value = v
        }

    private val _smsWhiteList = StrValue(this,PREF_SMS_WHITE_LIST, "")
    var smsWhiteList: String
        get() = _smsWhiteList.value
        set(v) {
            _smsWhiteList.value = v
        }

    private val _smsQuickAnswers = StrValue(this,PREF_SMS_QUICK_ANSWERS, "")
    var smsQuickAnswers: String
        get() = _smsQuickAnswers.value
        set(v) {
            _smsQuickAnswers.value = v
        }

    private val _smsQuickPhrases = StrValue(this,PREF_SMS_QUICK_PHRASES, "")
    var smsQuickPhrases: String
        get() = _smsQuickPhrases.value
        set(v) {
            _smsQuickPhrases.value = v
        }

    private val _disableContacts = BoolValue(this,PREF_DISABLE_CONTACTS, false)
    var disableContacts: Boolean
        get() = _disableContacts.value
        set(v) {
            _disableContacts.value = v
        }

    /**
     * Both address and id must be non-empty, but since WITH_BAND is the constant false, this
     * property is false in every case.
     */
    val isBondedBand: Boolean
        get() = if (WITH_BAND) !(bondedBandAddress.isEmpty() || bondedBandId.isEmpty()) else false

    /**
     * This is initialized after the holders above, which works because a holder reads prefs only
     * inside getValue and setValue. No setting may be read or assigned during construction before
     * this line runs.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(TrackerApp.instance)

    /**
     * These are the settings reachable by key. getValues, save and the key lookups in putValue and
     * putValues all go through this array in this order. It must stay declared after the holders
     * it lists, since a holder initialized later would appear here as null.
     */
    private val values = arrayOf(
        _isFirstLaunch,
        _isPolicyConfirmed,
        _isTrackingEnabled,
        _isServiceEnabled,
        _usePlaces,
        _fastOnCharge,
        _continuouslyTracking,
        _deviceId,
        _trackingServer,
        _trackingPeriod,
        _fastPeriod,
        _blockIncomingCalls,
        _trackingMode,
        _isSmsEnabled,
        _smsWhiteList,
        _smsQuickAnswers,
        _smsQuickPhrases,
        _disableContacts,
    )

    /** Очистка кеша */
    private fun clearCache() {
        log("clean cache")
        // Dropping each cache forces the next read to go back to SharedPreferences. Only holders
        // in the values array are reset.
        for (v in values) v.clean()
    }

    /** Чтение настройки по имени */
    fun getValue(key: String): String = values.firstOrNull { it.key == key }?.getValue().toString()

    /** Сохранение настройки по имени */
    fun putValue(key: String, v: String) {
        // Unknown keys are only logged. For a known key the text is parsed to the holder's type
        // and staged on a fresh editor, which the finally block applies even if parsing throws;
        // the holder updates its own cache.
        val e: PrefValue? = values.firstOrNull { it.key == key }
        if (e == null) err("  x: [${key}] not found") else {
            val ed = prefs.edit()
            try {
                e.putValue(ed, v)
            } finally {
                ed.apply()
            }
        }
    }

    /** Чтение всех настроек */
    fun getValues(): Map<String, String> {
        val result = mutableMapOf<String, String>()

        // These two entries come from the constructor, not from SharedPreferences. Their keys
        // match PREF_IS_WATCH and PREF_DEVICE_VERSION and are not in the values array, so feeding
        // this map back to putValues logs them as not found.
        result.put("is_watch", isWatch.toString())
        result.put("device_version", versionName)
        for (e in values)
            // Every value is turned into text, so a Boolean becomes "true" or "false" and an Int
            // such as 300 becomes "300". Reading a value here also fills its cache.
            result.put(e.key, e.getValue().toString())

        return result
    }

    /** Установка значений в настройки */
    fun putValues(data: Map<String, String>) {
        log("set values [${data.size}]")

        // One editor collects all updates and is applied once in the finally block, so entries
        // parsed before an exception are still stored. Each known key is parsed as in putValue:
        // "abc" for an Int setting with default 300 stores 300.
        val ed = prefs.edit()
        try {
            for ((key, value) in data) {
                val e: PrefValue? = values.firstOrNull { it.key == key }

                if (e == null) err("  x: [${key}] not found")
                else e.putValue(ed, value)
            }
        } finally {
            ed.apply()
        }
    }

    /**
     * Сохранение настроек в файл
     * Файл контейнит стандартные настройки в xml формате
     * <map>
     *   <string name="PREF_...">...</string>
     *   <float name="PREF_...">...</float>
     *   <integer name="PREF_...">...</integer>
     *   <boolean name="PREF_...">...</boolean>
     * </map>
     */
    fun save(f: File) {
        log("save settings -> ${f.path}")

        var stream: FileOutputStream? = null
        try {
            // The element name for each entry is the simple class name of the holder's default:
            // Boolean, Integer, Long, Float or String. Load lowercases it, so these capitalized
            // names still match its "boolean", "integer", "long", "float" and "string" cases.
            val xml = Xml.newSerializer()
            stream = FileOutputStream(f)

            xml.setOutput(stream, "UTF-8")
            xml.startDocument(null, true)
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)
            xml.startTag(null, "map")

            for (v in values) {
                val key = v.key
                val type = v.getTypeName()
                val value = v.getValue().toString()

                log("  $key = $value : $type")

                // Values with empty text, such as an unset SMS white list, are left out of the
                // file, so loading that file leaves those keys untouched.
                if (value.isNotEmpty()) {
                    xml.startTag(null, type)
                    xml.attribute(null, "name", key)
                    xml.text(value)
                    xml.endTag(null, type)
                }
            }

            xml.endTag(null, "map")
            xml.endDocument()
            xml.flush()
            // On a write error the catch block closes the stream and the file may hold a partial
            // document. The error is only logged and the caller is not told.
            stream.close()

        } catch (e: Exception) {
            err("write error: $e")
            stream?.close()
        }
    }

    /**
     * Загрузка файла настроек
     * Читаются только из предопределённых типов
     * Если тип параметра не совпадает со стандартом, то параметр игнорируется
     */
    fun load(f: File): Int {
        var updated = 0
        var stream: FileInputStream? = null

        log("load settings: $f")

        try {
            // All entries go into one editor that is applied only after the whole file has been
            // parsed, so an exception before that point discards every staged change.
            val ed = prefs.edit()

            val xml = Xml.newPullParser()
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            stream = FileInputStream(f)
            xml.setInput(stream, null)

            // nextTag moves to the root element and require throws unless it is a map start tag,
            // so any other root ends in the catch block with zero updates.
            xml.nextTag()
            xml.require(XmlPullParser.START_TAG, null, "map")

            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Each start tag inside the map counts as one entry: its lowercased element name
                // selects the type and its name attribute gives the key. Keys are written as
                // given, whether or not the values array knows them.
                if (xml.eventType == XmlPullParser.START_TAG) {
                    val type: String = xml.name.lowercase()
                    val key = xml.getAttributeValue(null, "name")

                    // This inner loop looks for the entry's text. An end tag seen first means an
                    // empty element, which is skipped without being counted, and any other
                    // non-text event, such as a nested tag, is stepped over.
                    while (true) {
                        val e = xml.next()
                        if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
                        if (e != XmlPullParser.TEXT) continue
                        val text = xml.text

                        log("  $key = $text : $type")

                        when (type) {
                            "string" -> {
                                ed.putString(key, text)
                            }
                            "boolean" -> {
                                // Text that does not parse falls back to false, 0, 0L or 0.0F, so
                                // a malformed entry still overwrites the stored value.
                                val v = text.toBooleanStrictOrNull() ?: false
                                ed.putBoolean(key, v)
                            }
                            "integer" -> {
                                val v = text.toIntOrNull() ?: 0
                                ed.putInt(key, v)
                            }
                            "long" -> {
                                val v = text.toLongOrNull() ?: 0L
                                ed.putLong(key, v)
                            }
                            "float" -> {
                                val v = text.toFloatOrNull() ?: 0.0F
                                ed.putFloat(key, v)
                            }
                            else -> {
                                // An unknown element type is logged, and the entry is dropped
                                // without being counted.
                                err("  x: unsupported type [$type]")
                                break
                            }
                        }
                        // Only the first text event of an entry is used, and then the inner loop
                        // exits.
                        updated++
                        break
                    }
                }
            }

            // When nothing was staged the editor is not applied and the caches stay as they are.
            // Otherwise clearCache makes the next property read see the new data. A "string" entry
            // for an Int setting is stored as a string here, and getValue converts it later.
            if (updated > 0) {
                log("apply $updated updates")
                ed.apply()

                clearCache();
            }

        } catch (e: Exception) {
            err("  x: ${e.message}")
            updated = 0 // nothing was applied
        } finally {
            stream?.close()
        }

        return updated;
    }


    /**
     * Holds one setting: its key, its default and a cache. The default's runtime class fixes the
     * setting's type for reading, parsing, saving and writing back. A null cache means the value
     * has not been read since creation or since the last clean.
     */
    open class PrefValue(private val instance: TrackerConfig, val key: String, private val def: Any) {
        private var _value: Any? = null
        fun clean() { _value = null }

        fun getType(): Type = def.javaClass
        fun getTypeName(): String = def.javaClass.simpleName

        /** Чтение значений и кеширование */
        internal fun getValue(): Any? {
            // A cached value is returned without touching SharedPreferences, so a change made to
            // the same key outside these holders is not seen until clean runs.
            if (_value != null) return _value!!

            var s1: String = "getValue(${key})"
            var result: Any? = null

            try {
                // An absent key yields the default, which is cached but not written. setValue then
                // skips a later assignment of that same default, so the key stays absent.
                if (!instance.prefs.contains(key)) {
                    s1 += " -> [default] ${def}"
                    _value = def
                    return def
                }

                try { // не поддерживаемые типы
                    // A typed getter runs only when the key exists. An exception from it is
                    // recorded in the log text and leaves result null.
                    result = when (def) {
                        is Boolean -> instance.prefs.getBoolean(key, def)
                        is Int -> instance.prefs.getInt(key, def)
                        is Long -> instance.prefs.getLong(key, def)
                        is Float -> instance.prefs.getFloat(key, def)
                        is String -> instance.prefs.getString(key, def)
                        else -> {
                            s1 += "x: unsupported type [${getType()}]"
                            def
                        }
                    }
                } catch (e: Exception) {
                    s1 += " X: ${e.message}"
                }

                s1 += " -> $result"

                // пробуем извлечь значение как строку и преобразовать
                if (result == null) {
                    // A typed getter throws when the stored type differs from the default's type,
                    // which leaves result null, and the stored value's text is parsed instead. With
                    // default Int 300, a stored string "120" yields 120 and "abc" yields 300.
                    val s = instance.prefs.all[key]?.toString() ?: "" // a value of any stored type
                    // Empty stored text gives the default, which is not cached.
                    if (s.isEmpty()) return def

                    try {
                        result = s
                        s1 += " -> restore from \"${s}\""
                        // Parsing follows the default's type and falls back to the default on bad
                        // text. For a String default the stored text is kept as it is.
                        if (def is Boolean) result = s.toBooleanStrictOrNull() ?: def
                        else if (def is Int) result = s.toIntOrNull() ?: def
                        else if (def is Long) result = s.toLongOrNull() ?: def
                        else if (def is Float) result = s.toFloatOrNull() ?: def
                        else if (def !is String) result = def
                    } catch (e: Exception) {
                        s1 += " X: ${e.message}"
                        result = def
                    }
                    s1 += " -> $result"
                } else _value = result

            } finally {
                // The log text picks the level: "X:" marks an exception and goes to err, "x:"
                // marks an unsupported type and goes to warn, and everything else is logged only
                // in debug builds.
                if (s1.contains("X:")) instance.err(s1)
                else if (s1.contains("x:")) instance.warn(s1)
                else if (Platform.isDebug) instance.log(s1)
                // A value recovered from text differs from the still-empty cache, so it is written
                // back with the setting's own type and cached. In the example above, "120" is
                // replaced by Int 120, and the next read takes the typed path. A result from the
                // typed getter is already cached, so it is not rewritten.
                if ((result != null) && (result != _value)) setValue(result);
            }

            return result
        }

        internal fun setValue(v: Any) {
            if (Platform.isDebug) instance.log("setValue(${key} -> ${v}: ${v.javaClass.simpleName})")

            // Only a value that differs from the cache is stored, each through its own editor and
            // apply. A value of a type outside the five supported ones is cached but only logged,
            // not stored.
            if (v != _value) {
                _value = v
                if (v is Boolean) instance.prefs.edit().putBoolean(key, v).apply()
                else if (v is Int) instance.prefs.edit().putInt(key, v).apply()
                else if (v is Long) instance.prefs.edit().putLong(key, v).apply()
                else if (v is Float) instance.prefs.edit().putFloat(key, v).apply()
                else if (v is String) instance.prefs.edit().putString(key, v).apply()
                else instance.warn("x: setValue(${key},${v}): unsupported type [${getType()}]")
            }
        }

        /**
         * Parses text into the default's type and stages it on the caller's editor, which the
         * caller must apply. The cache takes the parsed value at once, before the editor is
         * applied. With an Int default of 60, "90" stages 90 and "x" stages 60.
         */
        internal fun putValue(ed: SharedPreferences.Editor, v: String) {
            val r = when (def) {
                is Boolean -> (v.toBooleanStrictOrNull() ?: def).also { ed.putBoolean(key, it) }
                is Int -> (v.toIntOrNull() ?: def).also { ed.putInt(key, it) }
                is Long -> (v.toLongOrNull() ?: def).also { ed.putLong(key, it) }
                is Float -> (v.toFloatOrNull() ?: def).also { ed.putFloat(key, it) }
                is String -> v.also { ed.putString(key, it) }
                else -> {
                    instance.warn("x: setValue(${key},${v}): unsupported type [${getType()}]")
                    null
                }
            }
            // An unsupported type gives null here and leaves the cache unchanged.
            if ((r != null) && (r != _value)) {
                if (Platform.isDebug) instance.log("setValue(${key}) ${_value} -> (${v}:String -> ${r}:${r.javaClass.simpleName})")
                _value = r
            }
        }
    }

    /**
     * The typed wrappers cast the holder's result. The cast holds because getValue returns either
     * the default or a value read or parsed as the default's type.
     */
    class BoolValue(instance: TrackerConfig, key: String, def: Boolean) : PrefValue(instance, key, def) {
        var value: Boolean
            get() = getValue() as Boolean
            set(v) {
                setValue(v)
            }
    }

    class IntValue(instance: TrackerConfig, key: String, def: Int = 0) : PrefValue(instance, key, def) {
        var value: Int
            get() = getValue() as Int
            set(v) {
                setValue(v)
            }
    }

    class LongValue(instance: TrackerConfig, key: String, def: Long = 0L) : PrefValue(instance, key, def) {
        var value: Long
            get() = getValue() as Long
            set(v) {
                setValue(v)
            }
    }

    class FloatValue(instance: TrackerConfig, key: String, def: Float = 0F) : PrefValue(instance, key, def) {
        var value: Float
            get() = getValue() as Float
            set(v) {
                setValue(v)
            }
    }

    class StrValue(instance: TrackerConfig, key: String, def: String = "") : PrefValue(instance, key, def) {
        var value: String
            get() = getValue() as String
            set(v) {
                setValue(v)
            }
    }

    companion object {
        // Внутренние параметры
        private const val PREF_FIRST_LAUNCH = "first_launch"
        private const val PREF_POLICY_CONFIRMED = "policy_confirmed"
        private const val PREF_TRACKING_ENABLED = "tracking_enabled"
        const val PREF_SERVICE_ENABLED = "service_enabled"
        const val PREF_LAST_LOG_ROTATED = "last_log_rotated"
        const val PREF_DEVICE_ID = "device_id"
        const val PREF_WATCH_DEVICE_ID = "watch_device_id"
        const val PREF_USE_PLACES = "use_places"

        const val PREF_FAST_ON_CHARGE = "fast_on_charge"
        const val PREF_CONTINUOUSLY_TRACKING = "continuously_tracking"

        const val PREF_TRACKING_SERVER = "tracking_server"
        const val PREF_API_SERVER = "api_server"
        const val PREF_TRACKING_MODE = "tracking_mode"
        /**
         * PREF_IS_WATCH and PREF_DEVICE_VERSION hold the same keys that getValues writes as
         * literals.
         */
        const val PREF_DEVICE_VERSION = "device_version"

        // Браслет
        const val WITH_BAND = false
        const val PREF_IS_WATCH = "is_watch"
        const val PREF_DISABLE_CONTACTS = "disable_contacts"
        const val PREF_BONDED_BAND_ADDRESS = "bonded_band_address"
        const val PREF_BONDED_BAND_ID = "bonded_band_id"
        const val PREF_BAND_MODE = "band_mode"
        const val PREF_BAND_PERIOD = "band_period"

        // Стационарное положение
        const val PREF_TRACKING_PERIOD = "tracking_period"
        const val DEFAULT_TRACKING_PERIOD = 300

        // Движение
        const val PREF_FAST_PERIOD = "tracking_fast_period"
        const val DEFAULT_FAST_PERIOD_MOBILE = 60
        const val DEFAULT_FAST_PERIOD_WATCH = 300

        // Входные звонки
        const val PREF_BLOCK_INCOMING_CALLS = "block_incoming_calls"

        // Udp сервер
        const val DEFAULT_UDP_PORT = 8080

        // URL
        const val DEFAULT_TRACKING_SERVER = "https://tracker.example/osmand"
        const val DEFAULT_API_SERVER = "https://tracker.example/api/v1"

        // SMS шлюз
        const val PREF_IS_SMS_ENABLED = "is_sms_enabled"
        const val PREF_SMS_WHITE_LIST = "sms_white_list"
        const val PREF_SMS_QUICK_ANSWERS = "sms_quick_answers"
        const val PREF_SMS_QUICK_PHRASES = "sms_quick_phrases"
    }
}
