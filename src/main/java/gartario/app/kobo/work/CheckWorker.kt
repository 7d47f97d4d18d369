/*
 * Runs Checker.checkAll over all watches roughly every three hours while a network is connected,
 * enqueued once under a unique name.
 */
package gartario.app.kobo.work

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo

/**
 * Periodically checks all watches in the background.
 */
class CheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Repo is set up from the application context before its watches are read.
        Repo.init(applicationContext)
        // With no watches, the run succeeds at once without checking.
        if (Repo.state.value.watches.isEmpty()) return Result.success()
        Checker.checkAll(applicationContext)
        return Result.success()
    }

    companion object {
        private const val NAME = "kobo-check"

        fun schedule(context: Context) {
            // This is a three-hour period with a 30-minute flex, so each run lands in the last
            // half hour of its period.
            val request = PeriodicWorkRequest.Builder(
                CheckWorker::class.java, 3, TimeUnit.HOURS, 30, TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                // First run waits one full interval.
                .setInitialDelay(3, TimeUnit.HOURS)
                .build()
            // KEEP leaves an already queued job under this name untouched, so repeated schedule
            // calls never reset its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }
    }
}
