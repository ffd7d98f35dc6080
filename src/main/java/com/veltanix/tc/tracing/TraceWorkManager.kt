/*
 * Runs as a periodic background job every 30 minutes that asks TraceService to schedule a restart
 * of everything. startWorker enqueues the work under TAG as unique periodic work, so calling it
 * again replaces the existing schedule instead of adding a second one.
 */
package com.veltanix.tc.tracing

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class TraceWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        val TAG = "TRACE_WORK_MANAGER"
        /**
         * Repeat interval in minutes, passed with TimeUnit.MINUTES in startWorker.
         */
        val ROLLING_KEY_DURATION: Long = 30

        fun startWorker(context: Context) {

            // Use the Builder class for convenient WorkRequest construction
            val workRequest = PeriodicWorkRequest.Builder(
                TraceWorkManager::class.java,
                ROLLING_KEY_DURATION, TimeUnit.MINUTES
            ).build()
            val workManager = WorkManager.getInstance(context)
            // REPLACE swaps out any work already queued under TAG.
            workManager.enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )
        }
    }

    /**
     * Always reports success, so the work stays on its normal periodic schedule.
     */
    override fun doWork(): Result {
        Log.d(TAG, "doWork restart tracing")

        // Schedule a restart of the trace service
        TraceService().scheduleRestart(context, TraceService.RESTART_ALL)

        // Indicate whether the task finished successfully with the Result
        return Result.success()
    }
}
