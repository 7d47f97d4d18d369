/*
 * Application class that initializes the app singletons synchronously at process start. It then
 * runs library migration, duplicate merging and check scheduling, in that order, in one coroutine
 * exposed as startup.
 */
package gartario.app.kobo

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.LegacyMigration
import gartario.app.kobo.data.Repo
import gartario.app.kobo.notify.Notifier
import gartario.app.kobo.work.CheckWorker

class KoboApp : Application() {

    /** App-lifetime scope on the main dispatcher. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Completes once the legacy migration, the duplicate merge and the
     *  check scheduling have run. */
    lateinit var startup: Job
        private set

    override fun onCreate() {
        super.onCreate()
        // Repo and Analytics are initialized before anything else runs; Analytics drops any event
        // sent before its init.
        Repo.init(this)
        Analytics.init(this)
        Checker.refreshLastCheck()
        Notifier.createChannels(this)
        // The coroutine runs on the main dispatcher after onCreate returns, so onCreate does not
        // wait for these steps, while the steps themselves run strictly one after another.
        startup = scope.launch {
            // Migrate and dedupe the library before scheduling checks against it.
            LegacyMigration.runIfNeeded(this@KoboApp)
            Repo.mergeDuplicates()
            CheckWorker.schedule(this@KoboApp)
        }
    }

    companion object {
        /** Preference key of the debug stub API switch. */
        const val PREF_STUB = "debugStubAPI"
    }
}
