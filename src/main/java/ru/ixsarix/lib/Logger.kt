/*
 * Writes timestamped lines to a log file in a "log" subdirectory, mirrors the level calls to
 * Android logcat, and keeps a separate crash file for throwables. Each write opens its file in
 * append mode and closes it again, so no stream stays open between calls. zip packs the log and
 * crash files into one archive. rotate shifts the numbered archives and stores a fresh one as
 * number 0, while saveCrashFile copies a fresh archive to another directory and then deletes the
 * crash file. clean rotates and then removes the current log, crash and archive files.
 */
package ru.ixsarix.lib

import android.os.Build
import android.text.format.DateFormat
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * fileName is the shared stem for every file name: "app" gives app.log, app.crash.log, app.zip and
 * app.0.zip through app.9.zip, all inside baseDir/log.
 */
class Logger(val baseDir: File, val fileName: String) {

    val logDir : File
    val logFile : File
    val crashFile : File

    init{
        logDir = File(baseDir, "log")
        logFile = File(logDir, fileName + ".log")
        // Creates the directory, with any missing parents, only when it does not exist yet.
        crashFile = File(logDir, fileName + ".crash.log")

        // создать каталог для файла журнала. если его нет
        if (!(logDir?.exists()!!)) logDir?.mkdirs();
    }



    private fun getTimeStamp():String {
        val d = Date();
        d.time = System.currentTimeMillis();
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(d)
    }

    /**
     * With a non-empty tag the report goes through i() and also reaches logcat; with an empty tag
     * it is only written to the file. The app version line is added only when versionName is
     * non-empty.
     */
    fun sysinfo(tag : String = "", versionName : String = "") {
        var s : StringBuilder = StringBuilder("System information:")
            .append("\n  Device: " + Build.DEVICE)
            .append("\n  Model: " + Build.MODEL)
            .append("\n  OS: " + Build.VERSION.RELEASE)
            .append("\n  API: " + Build.VERSION.SDK_INT)
        if (versionName.length > 0) s.append("\n  APP: " + versionName)
        if (tag.length > 0) i(tag, s.toString())
        else log(s.toString())
    }

    /**
     * Each level method sends the text to logcat and appends it to the file as "tag/level: msg",
     * e.g. "Net/i: connected".
     */
    fun i(tag:String, msg:String){ Log.i(tag, msg); log(tag + "/i: " + msg) }
    fun v(tag:String, msg:String){ Log.v(tag, msg); log(tag + "/v: " + msg) }
    fun d(tag:String, msg:String){ Log.d(tag, msg); log(tag + "/d: " + msg) }
    /**
     * The throwable variants add the full stack trace text on the following lines of the file
     * entry.
     */
    fun d(tag:String, msg:String, tr:Throwable){ Log.d(tag, msg, tr); log(tag + "/d: " + msg + "\n" + Log.getStackTraceString(tr)) }
    fun w(tag:String, msg:String){ Log.w(tag, msg); log(tag + "/w: " + msg) }
    fun e(tag:String, msg:String){ Log.e(tag, msg); log(tag + "/e: " + msg) }
    fun e(tag:String, msg:String, tr:Throwable){ Log.e(tag, msg, tr); log(tag + "/e: " + msg + "\n" + Log.getStackTraceString(tr)) }

    fun log(message: String) {
        // The newline comes before each entry, not after it, so the file begins with an empty line
        // and the last entry has no trailing newline.
        FileWriter(logFile, true).use { fos -> fos.write("\n" + getTimeStamp() + " " + message) }
    }

    fun log(throwable : Throwable) {
        var sb = StringBuilder()
        sb.append("X: " + throwable.javaClass.name + " [" + throwable.message + "]")
        for (ste in throwable.stackTrace) sb.append("\n  $ste")
        // The caller's location comes first, e.g. "[MainActivity:onCreate:42]: X:
        // java.io.IOException [msg]", then one indented line per frame and a closing ".".
        var s = "" + getLocation() + sb.append("\n.")
        log(s)
        // The same text goes to the main log, the crash file and logcat (with an empty tag), so a
        // crash is kept even after the main log is cleaned.
        FileWriter(crashFile, true).use { fos -> fos.write("\n  " + getTimeStamp() + " " + s) }
        Log.e("", s)
    }

    fun clean(needRotate : Boolean = true, log: StringBuilder? = null)
    {
        // ROTATE LOG
        if (needRotate) rotate(log)

        // DELETE LOG, CRASH AND ZIP FILES
        log?.append("\nclean ...")
        // The archive is deleted too, so after rotation only the numbered archives remain.
        for(f in listOf<File>(logFile, crashFile, zipFile)) {
            if (f.exists()) {
                val deleted = f.delete()
                log?.append("\n  del " + f.name + " : " + deleted)
            }
        }
    }


    // | ------------------------------------------------------------------------
    // | rotate log files
    // | ------------------------------------------------------------------------
    private fun rotate(log : StringBuilder? = null) {
        log?.append("\nlog rotate ...")
        try{
            // %d is filled with the slot number 0..9.
            val filePrefName = "$fileName.%d.zip"

            // DEL LAST FILE, SHIFT OTHERS
            for(i in 9 downTo 0) {
                // The loop goes from 9 down to 0 so that each rename targets a slot that is
                // already free: with .0, .3 and .9 present, .9 is deleted, .3 becomes .4 and .0
                // becomes .1. At most ten archives are kept.
                val f = File(logDir, String.format(filePrefName, i))
                if (!f.exists()) continue
                if (i == 9) {
                    val deleted = f.delete()
                    log?.append("\n  del " + f.name + " : " + deleted)
                }
                else {
                    val fileNew = File(logDir, String.format(filePrefName, i + 1))
                    // A failed rename returns false and is only recorded in the report; it does
                    // not stop the loop.
                    val renamed = f.renameTo(fileNew)
                    log?.append("\n  ren "  +f.name + " -> " + fileNew.name + " : " + renamed)
                }
            }

            // DELETE FILE LOG.ZIP (if failed)
            if (zipFile.exists()) {
                // A leftover archive from an earlier run that stopped partway is removed before a
                // new one is built.
                val deleted = zipFile.delete()
                log?.append("\n  del " + zipFile.name + " : " + deleted)
            }

            // ZIP NEW FILE LOG.ZIP
            log?.append("\n  zip -> " + zipFile.name + " : ")
            var zipFileTemp = zip(); log?.append(zipFileTemp.length())

            // RENAME FILE [FILENAME].0.ZIP
            val fileName0 = File(logDir, String.format(filePrefName, 0))
            log?.append("\n  ren " + zipFile.name + " -> " + fileName0.name + " : ")
            // The new archive takes slot 0, which the shifting above left free.
            var r = zipFileTemp.renameTo(fileName0); log?.append(r)

        } catch (e: Exception) { log?.append("\n  X: " + e ) }


    }


    /**
     * Returns false when there is no crash file, when the target directory cannot be created, or
     * when any step throws. Steps finished before a failure are not undone.
     */
    fun saveCrashFile(crashDir : File, log : StringBuilder? = null) : Boolean {
        log?.append("\nsave crash file $crashFile ...")

        // CHECK EXISTS
        if (!crashFile.exists()) {
            log?.append("\n  not exists");
            return false;
        }

        try{
            val app_logdir = crashDir
            // The archive holds both the main log and the crash file.
            val src : File = zip()

            // проверить или существует каталог
            if (!app_logdir.exists()) {
                var ok = app_logdir.mkdirs()
                log?.append("\n  mkdir(" + app_logdir + ")." + ok)
                if (!ok) return false
            }

            // преобразовать имя файла
            val fileDate = DateFormat.format("yyyyMMddHHmmss_", Date(src.lastModified())).toString()
            // The name is the archive's modification time as yyyyMMddHHmmss plus "_", followed by
            // the archive name, e.g. 14 digits + "_app.zip", so successive saves do not collide.
            val fileName = fileDate + src.name

            // копировать файл
            val dst = File(app_logdir, fileName)
            log?.append(String.format("\n  copy.[%s -> %s].", src.toPath(), dst.toPath()))
            java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            log?.append("ok\n")

            // удалить временный архив лога
            log?.append(String.format("\n  del.%s.", src.toPath()))
            java.nio.file.Files.delete(src.toPath())
            log?.append("ok")

            // удалить crash-файл
            log?.append(String.format("\n  del.%s.", crashFile))
            // Only the crash file is removed; the main log keeps growing until clean is called.
            java.nio.file.Files.delete(crashFile.toPath())
            log?.append("ok")

            // все хорошо
            return true;

        } catch (e: Exception) { log?.append("\n  X: " + e); return false }
    }


    // | ------------------------------------------------------------------------
    // | compress log file and crash log file
    // | ------------------------------------------------------------------------
    private val zipFile by lazy { File(logDir, fileName + ".zip") }
    fun zip(): File {
        var src: Array<String> = arrayOf<String>(logFile.toString(), crashFile.toString())
        val BUFFER = 4096
        // FileOutputStream truncates any existing archive, so each call starts with an empty one.
        val dest = FileOutputStream(zipFile);
        ZipOutputStream(BufferedOutputStream(dest)).use { out ->
            val data = ByteArray(BUFFER)
            for (i in src.indices) {
                // A missing source is skipped; when neither file exists the archive has no
                // entries.
                if (File(src[i]).exists()) {
                    val fi = FileInputStream(src[i])
                    BufferedInputStream(fi, BUFFER).use { origin ->
                        val entry = ZipEntry(src[i].substring(src[i].lastIndexOf("/") + 1))
                        out.putNextEntry(entry)
                        var count: Int
                        // Copies in blocks of up to 4096 bytes until read returns -1 at end of
                        // file.
                        while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                            out.write(data, 0, count)
                        }
                    }
                }
            }
        }
        return zipFile
    }


    // получить простое имя класса (или внешнего класса)
    private fun getClassName(c: Class<*>?): String {
        return if (c != null) c.simpleName ?: getClassName(c.enclosingClass) else ""
    }
    // получить строчку с информацией о классе вызова
    private fun getLocation(skipClass: String = ""): String {
        // get the stack trace of the current thread
        var skipClass2 = skipClass
        // The first frames belong to the thread and the VM; scanning skips them until a Logger
        // frame appears, then returns the first frame after that run whose class does not start
        // with the Logger name, which is the caller. startsWith also matches nested and lambda
        // classes such as Logger$1.
        val exc = Thread.currentThread().stackTrace
        var isSkip = 0
        var c: Class<*>
        if (skipClass2.isBlank()) skipClass2 = Logger::class.java.name
        for (ste in exc) {
            try {
                if (isSkip == 0) {
                    if (ste.className.startsWith(skipClass2)) isSkip = 1
                } else {
                    if (!ste.className.startsWith(skipClass2)) {
                        // If the class cannot be loaded, the exception is ignored and the scan
                        // moves on to the next frame.
                        c = Class.forName(ste.className)
                        return "[" + getClassName(c) + ":"+ ste.methodName + ":" + ste.lineNumber + "]: "
                    }
                }
            } catch (e: ClassNotFoundException) {}
        }
        // Returned when no frame outside Logger follows a Logger frame.
        return "[]: "
    }
}
