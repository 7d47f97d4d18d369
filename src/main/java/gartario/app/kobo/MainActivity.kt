/*
 * Hosts the Compose UI and turns intent extras into navigation on a shared Router. Each handler
 * waits for the app's startup job before it reads Repo.state, because book lookups depend on
 * loaded data. The same router instance is handed to Root and changed by the handlers, so tab,
 * detail and selection changes show up in the UI. Resume work runs again each time the activity
 * returns to the foreground.
 */
package gartario.app.kobo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import gartario.app.kobo.browser.BrowserActivity
import gartario.app.kobo.browser.ImportActivity
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SeriesGroups
import gartario.app.kobo.data.Settings
import gartario.app.kobo.data.StubData
import gartario.app.kobo.ui.KoboTheme

/** Single activity hosting the Compose shell; navigation state lives in [Router]. */
class MainActivity : ComponentActivity() {

    /**
     * A plain field, so a recreated activity starts with a new Router.
     */
    private val router = Router()
    /**
     * Casts on every access and throws ClassCastException if the application is not a KoboApp.
     */
    private val app get() = application as KoboApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with dark bar content on transparent bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // coldStart is true only on first creation, not when restoring from saved state.
        // Navigation happens later inside a coroutine, after setContent has run.
        handleIntent(intent, coldStart = savedInstanceState == null)
        setContent { KoboTheme { Root(router) } }

        // On every resume: log the app open, wait for startup, merge duplicates,
        // then run the update check if it is stale.
        lifecycleScope.launch {
            // The block is cancelled when the activity drops below RESUMED and starts over on the
            // next resume. If it is paused while waiting for startup, the remaining steps are
            // skipped until then.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Analytics.appOpen()
                app.startup.join()
                Repo.mergeDuplicates()
                Checker.checkIfStale(applicationContext)
            }
        }
    }

    /** Handles intents delivered while the activity is alive. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent, coldStart = false)
    }

    /** Handles an itemNumber extra: once startup is done, marks the book seen,
     *  jumps to Home and shows the book. */
    private fun handleIntent(intent: Intent, coldStart: Boolean) {
        // Without the extra, nothing is launched.
        val item = intent.getStringExtra("itemNumber") ?: return
        // Removing it means a later read of this same Intent object finds no item and does not
        // reopen the book.
        intent.removeExtra("itemNumber")   // consume
        lifecycleScope.launch {
            app.startup.join()
            // An unknown item is ignored: nothing is marked and no navigation happens.
            val record = Repo.state.value.findBook(item) ?: return@launch
            Repo.markSeen(item)
            router.setTab(AppTab.HOME)
            // Set after the tab, so the detail opens on top of Home.
            router.setDetail(record)
        }
    }

    /** Test hooks driven by intent extras: stub API toggle (persisted), data reset
     *  and demo seeding, tab, watch and series selection, import fixture, detail
     *  screen, add-author screen, and opening a book's link in the in-app browser. */
    private fun handleDebugExtras(intent: Intent) {
        // The persisted flag only changes when the extra is present.
        if (intent.hasExtra("stubAPI")) {
            val stub = intent.getBooleanExtra("stubAPI", false)
            Repo.prefs.edit().putBoolean("debugStubAPI", stub).apply()
            StubData.enabled = stub
        }
        // Set every time, so it falls back to false when the extra is absent.
        StubData.addsNewBook = intent.getBooleanExtra("stubNewBook", false)
        val reset = intent.getBooleanExtra("resetData", false)
        val seed = intent.getBooleanExtra("seedDemo", false)
        val tab = intent.getStringExtra("tab")
        val detailItem = intent.getStringExtra("detailItem")
        // -1 means no watch was requested.
        val watchIndex = intent.getIntExtra("watchIndex", -1)
        val addAuthor = intent.getStringExtra("addAuthor")
        val browseItem = intent.getStringExtra("browseItem")
        lifecycleScope.launch {
            app.startup.join()
            // Reset runs before seeding, so demo data goes into an emptied state.
            if (reset) {
                Repo.resetAll()
                Settings.lastCheckAll = null
                Checker.refreshLastCheck()
            }
            if (seed) StubData.seed()
            when (tab) {
                "series" -> router.setTab(AppTab.SERIES)
                "mine" -> router.setTab(AppTab.MINE)
                "watches" -> router.setTab(AppTab.WATCHES)
            }
            if (watchIndex >= 0) {
                router.setTab(AppTab.WATCHES)
                // Indexes the watches sorted by order. With orders [3,1,2], index 1 picks the
                // watch with order 2. An out-of-range index sets null.
                router.setOpenWatchId(Repo.state.value.watches
                    .sortedBy { it.order }.getOrNull(watchIndex)?.id)
            }
            // Read when the coroutine runs, unlike the extras read above.
            val seriesIndex = intent.getIntExtra("seriesIndex", -1)
            if (seriesIndex >= 0) {
                router.setTab(AppTab.SERIES)
                val data = Repo.state.value
                // Item numbers of unseen books across all watches, passed to the series ordering.
                val unseen = data.watches.flatMap { it.books }
                    .filter { it.isUnseen }.map { it.book.itemNumber }.toSet()
                val ordered = SeriesGroups.ordered(data.uniqueRecords.map { it.book },
                    data.progress, unseen)
                router.setOpenSeriesKey(ordered.getOrNull(seriesIndex)?.key)
            }
            if (intent.getBooleanExtra("importFixture", false)) ImportActivity.open(this@MainActivity, true)
            if (detailItem != null) {
                Repo.state.value.findBook(detailItem)?.let { router.setDetail(it) }
            }
            addAuthor?.let { router.setAdding(null to it) }
            if (browseItem != null) {
                val book = Repo.state.value.findBook(browseItem)
                // Opens only if the book exists and has a non-null openUrl.
                book?.openUrl?.let { BrowserActivity.open(this@MainActivity, it) }
            }
        }
    }
}
