/*
 * Runs the tracker loop as a one-time WorkManager job and gives a companion object to enqueue,
 * cancel and inspect that job. Every request carries the same TAG, so cancel and getState act on
 * all requests with that tag at once. doWork first logs the current state, then runs
 * TrackerApp.trackerLoop on the worker thread.
 */
package ru.ixsarix.weartracker.common

import android.content.Context
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class TrackerWorker(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    companion object Control {
        const val STATE_IDLE = -1
        const val STATE_RUNNING = 0x01
        const val STATE_ENQUEUED = 0x02

        private val TAG = TrackerApp.appTag + ".TrackerWorker"

        fun log(msg: String) { TrackerApp.logger.i(TAG, msg) }
        fun err(msg: String) { TrackerApp.logger.e(TAG, msg) }

        fun start(context: Context) {
            log("start")

            // The Constraints builder is built with no conditions set, so the request adds no run
            // conditions of its own.
            val workRequest = OneTimeWorkRequest.Builder(TrackerWorker::class.java)
                .addTag(TAG)
                .setConstraints(Constraints.Builder().build())
                .build()

            val operation = WorkManager.getInstance(context)
                .enqueue(workRequest)

            // These values are read right after enqueue without waiting, so they only log a
            // snapshot and may show the operation as not yet done.
            val isInit = operation.state.isInitialized
            val state = operation.state.value
            val isDone = operation.result.isDone
            val isCanceled = operation.result.isCancelled
            log("  -> isInit=$isInit state=$state isDone=$isDone isCanceled=$isCanceled")
        }

        fun cancel(context: Context) {
            log("cancel")

            // Cancels every request with TAG, including any left by repeated start calls.
            val operation = WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
            log("  -> isDone=${operation.result.isDone} isCanceled=${operation.result.isCancelled}")
        }

        @Suppress("unused")
        private fun showWorks(wm: WorkManager, showFinished: Boolean = false) {
            log("works info")
            try {
                // Waits at most 100 ms for the query; a timeout or failure throws and is only
                // logged by the catch below.
                val infos = wm.getWorkInfosByTag(TAG).get(100, TimeUnit.MILLISECONDS)
                if (infos.isEmpty()) { log("  x: empty") } else {
                    log("  size: ${infos.size}")
                    for (wi in infos) {
                        // Finished works are skipped unless showFinished is true, so by default
                        // only pending or running entries are logged.
                        if (wi.state.isFinished && !showFinished) { continue }
                        log("  id=${wi.id} tags=${wi.tags} name=${wi.state.name}")
                    }
                }
            } catch (ex: Exception) {
                err("  X: ${ex.message}")
            }
        }

        fun getState(context: Context): Int {
            // the last running or enqueued work determines the state
            var state = STATE_IDLE
            // get() has no timeout and blocks the calling thread until WorkManager answers. For
            // example, states [RUNNING, SUCCEEDED, ENQUEUED] end as STATE_ENQUEUED, and a list
            // with neither state stays STATE_IDLE.
            for (wi in WorkManager.getInstance(context).getWorkInfosByTag(TAG).get()) {
                // The continue in the else branch skips the assignment, so any other state keeps
                // the value already found.
                state = when (wi.state) {
                    WorkInfo.State.RUNNING -> STATE_RUNNING
                    WorkInfo.State.ENQUEUED -> STATE_ENQUEUED
                    else -> continue
                }
            }
            log("getState: ${stateToString(state)} [$state]")
            return state
        }

        fun stateToString(state: Int): String {
            return when (state) {
                STATE_IDLE -> "idle"
                STATE_ENQUEUED -> "enqueued"
                STATE_RUNNING -> "running"
                else -> "unknown [$state]"
            }
        }
    }

    override fun doWork(): Result {
        Control.log("work started, state=${Control.getState(context)}")
        try {
            TrackerApp.trackerLoop()
            Control.log("work finished")
        } catch (ex: Exception) {
            Control.err("work error: ${ex.message}")
        }
        // Success is returned after both a normal finish and a caught exception, so WorkManager
        // marks the work succeeded and never retries a failed loop.
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
        // WorkManager calls this on the thread its state query needs: no wait on it here
        Control.log("work stopped")
    }
}
