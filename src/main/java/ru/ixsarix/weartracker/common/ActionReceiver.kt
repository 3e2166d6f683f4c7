package ru.ixsarix.weartracker.common

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import ru.ixsarix.weartracker.common.sms.SmsCommand
import ru.ixsarix.weartracker.common.sms.SmsWhiteList

class ActionReceiver: BroadcastReceiver() {
    private val logTag = TrackerApp.appTag + ".${this::class.java.simpleName}"
    private val cfg get() = TrackerApp.config

    private fun log(msg: String) { TrackerApp.logger.i(logTag, msg) }

    override fun onReceive(context: Context, intent: Intent) {
        log("*** action: ${intent.action}")

        when (intent.action) {

            Intent.ACTION_BOOT_COMPLETED -> {
                val enabled = TrackerApp.config.isServiceEnabled
                log("service enabled: ${enabled}")
                if (enabled) {
                    TrackerApp.startService()
                }
            }

            "WearTrackerAlarmAction", "WearTrackerRepeatAction" -> {
                val enabled = TrackerApp.config.isTrackingEnabled
                log("tracking enabled: ${enabled}")
                if (enabled) {
                    TrackerApp.startTracker()
                }
            }

            "WearTrackerActionCommand" -> {
                val cmd = intent.getStringExtra("cmd")
                log("action command: ${cmd}")
                intent.extras?.keySet()?.forEach { x -> log("  ${x} = ${intent.extras?.get(x).toString()}") }

                if (cmd == "SendMessage") {
                    val type = intent.extras?.getString("type")?.toIntOrNull() ?: 0
                    val subject = intent.extras?.getString("subject") ?: ""
                    val message = intent.extras?.getString("body") ?: ""
                    log("  type=${type} subject=${subject} message=${message}")

                    val bundle = Bundle()

                    if (message.isEmpty()) {
                        log("  x: empty message")
                        bundle.putString("error", "empty message")
                        setResult(RESULT_CANCELED, "error", bundle)
                        return
                    }

                    TrackerApp.instance.apiTransport.sendMsg(type, subject, message) { r -> log("  [${cmd}] => ${r}") }
                    bundle.putString("msg", "sent")
                    setResult(RESULT_OK, "sent", bundle)
                    return
                }

                if (cmd == "SetConfig") {
                    val key = intent.extras?.getString("key") ?: ""
                    val value = intent.extras?.getString("val") ?: ""

                    val bundle = Bundle()

                    if (key.isEmpty()) {
                        log("  x: no key")
                        bundle.putString("error", "no key")
                        setResult(RESULT_CANCELED, "error", bundle)
                        return
                    }

                    cfg.putValue(key, value)
                    bundle.putString("msg", "set ok")
                    setResult(RESULT_OK, "set ok", bundle)

                    return
                }

                log("  x: unknown action command [${cmd}]")
            }

            "WearTrackerSmsCommand" -> {
                val phone = intent.getStringExtra("src")
                val cmd = intent.getStringExtra("cmd")

                if (phone.isNullOrEmpty() || cmd.isNullOrEmpty()) {
                    log("  x: empty src[${phone}] or cmd[${cmd}]")
                    return
                }

                log("${phone} ${cmd}")

                if (!cfg.isSmsEnabled) {
                    log("  x: sms commands is not enabled")
                    return
                }

                SmsWhiteList.update()
                if (!SmsWhiteList.contains(phone)) {
                    log("  x: src[${phone}] is not in white list")
                    return
                }

                val fullCmd = StringBuilder(cmd)

                for (k in 0..9) {
                    var argK: String? = null
                    try { argK = intent.getStringExtra("arg${k}") } catch (ex: Exception) {}
                    if (!argK.isNullOrEmpty()) {
                        fullCmd.append(" ${argK}")
                    }
                }

                val result = SmsCommand.execCmd(fullCmd.toString())
                log("  -> ${result}")

                if (!result.isNullOrEmpty()) {
                    val bundle = Bundle()
                    bundle.putString("phone", phone)
                    bundle.putString("command", fullCmd.toString())
                    bundle.putString("answer", result)

                    setResult(RESULT_OK, result, bundle)
                }
            }

        }
    }
}
