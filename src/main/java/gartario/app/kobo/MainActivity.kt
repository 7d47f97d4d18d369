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
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.core.content.ContextCompat
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.LibraryRules
import gartario.app.kobo.data.Watch
import gartario.app.kobo.ui.AddWatchScreen
import gartario.app.kobo.ui.AmberButton
import gartario.app.kobo.ui.BookDetailScreen
import gartario.app.kobo.ui.K
import gartario.app.kobo.ui.SeriesDetailScreen
import gartario.app.kobo.ui.WatchDetailScreen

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
        if (BuildConfig.DEBUG) handleDebugExtras(intent)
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
            router.tab = AppTab.HOME
            // Set after the tab, so the detail opens on top of Home.
            router.detail = record
        }
    }

    /** Test hooks driven by intent extras: stub API toggle (persisted), data reset
     *  and demo seeding, tab, watch and series selection, import fixture, detail
     *  screen, add-author screen, and opening a book's link in the in-app browser. */
    private fun handleDebugExtras(intent: Intent) {
        // The persisted flag only changes when the extra is present.
        if (intent.hasExtra("stubAPI")) {
            val stub = intent.getBooleanExtra("stubAPI", false)
            Repo.prefs.edit().putBoolean(KoboApp.PREF_STUB, stub).apply()
            StubData.setEnabled(stub)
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
                "series" -> router.tab = AppTab.SERIES
                "mine" -> router.tab = AppTab.MINE
                "watches" -> router.tab = AppTab.WATCHES
            }
            if (watchIndex >= 0) {
                router.tab = AppTab.WATCHES
                // Indexes the watches sorted by order. With orders [3,1,2], index 1 picks the
                // watch with order 2. An out-of-range index sets null.
                router.openWatchId = Repo.state.value.watches
                    .sortedBy { it.order }.getOrNull(watchIndex)?.id
            }
            // Read when the coroutine runs, unlike the extras read above.
            val seriesIndex = intent.getIntExtra("seriesIndex", -1)
            if (seriesIndex >= 0) {
                router.tab = AppTab.SERIES
                val data = Repo.state.value
                // Item numbers of unseen books across all watches, passed to the series ordering.
                val unseen = data.watches.flatMap { it.books }
                    .filter { it.isUnseen }.map { it.book.itemNumber }.toSet()
                val ordered = SeriesGroups.ordered(data.uniqueRecords.map { it.book },
                    data.progress, unseen)
                router.openSeriesKey = ordered.getOrNull(seriesIndex)?.key
            }
            if (intent.getBooleanExtra("importFixture", false)) ImportActivity.open(this@MainActivity, true)
            if (detailItem != null) {
                Repo.state.value.findBook(detailItem)?.let { router.detail = it }
            }
            addAuthor?.let { router.adding = null to it }
            if (browseItem != null) {
                val book = Repo.state.value.findBook(browseItem)
                // Opens only if the book exists and has a non-null openUrl.
                book?.openUrl?.let { BrowserActivity.open(this@MainActivity, it) }
            }
        }
    }
}

/*
 * Builds the app's top-level screen: a four-tab shell with two full-screen overlays above it, one
 * for book details and one for the add/edit form. All navigation lives in the shared Router: the
 * tab, the open watch and series, the book shown in the detail overlay, a stack of drill-down
 * pages, and the pending form request. Callbacks from each screen only write those fields, and
 * recomposition then decides what is drawn. Data comes from the Repo and Checker state flows, and
 * every screen reads the same `data` snapshot. Overlays keep their last value through
 * rememberLast, so their exit animations still have content to draw.
 */
/** シェル: タブ + 詳細/登録のフルスクリーンオーバーレイ。 */
@Composable
fun Root(router: Router) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every new Repo snapshot recomposes the whole shell and is passed down unchanged to every tab
    // and overlay.
    val dataState = Repo.state.collectAsState()
    val data by dataState
    val running = Checker.running.collectAsState()
    val lastCheck = Checker.lastCheck.collectAsState()

    // The callback is empty, so the grant result is not used. This launcher only shows the system
    // prompt.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    fun requestNotify() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older devices, and when
        // it is already granted, nothing is requested.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun runCheck() {
        // The check runs in the composition's scope, so it is cancelled if Root leaves the
        // composition.
        scope.launch(block = runCheckAll(context))
    }

    // Opens a book from a tab. The coroutine and the navigation writes run independently, so the
    // overlay appears without waiting for markRootBookSeen.
    fun open(b: Book) {
        scope.launch(block = markRootBookSeen(b))
        // Records the book under the current router scope as "book:<itemNumber>", alongside the
        // "series:" and "watch:" entries written by the tab callbacks.
        router.opened[router.scope] = "book:${b.itemNumber}"
        router.detail = b
    }

    fun browse(b: Book) {
        // A book with no openUrl does nothing, and no analytics event is sent for it.
        val url = b.openUrl ?: return
        Analytics.storeOpen()
        BrowserActivity.open(context, url)
    }

    // Keyed on the data snapshot, so this re-runs after every repository change. It is the only
    // place that closes a watch when that watch is deleted elsewhere.
    LaunchedEffect(data) {
        // 開いた登録が削除された -> 親に戻る。
        val id = router.openWatchId
        if (id != null && data.watches.none { it.id == id }) router.openWatchId = null
    }

    Box(Modifier.fillMaxSize().background(K.bg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // Each router scope gets its own saved-state slot, so tab screens keep their
                // rememberSaveable state separately per scope and get it back when that scope
                // returns.
                val scopeId = router.scope
                val saveable = rememberSaveableStateHolder()
                saveable.SaveableStateProvider(scopeId) {
                    RootRevealHost(router, scopeId, { runCheck() }, { open(it) }, { browse(it) }, { requestNotify() },
                        context, dataState, running, lastCheck)
                } // SaveableStateProvider
            } // weight
            TabBar(
                tab = router.tab,
                unseen = data.unseenCount,
                onSelect = { t ->
                    if (t == router.tab && t == AppTab.WATCHES) router.openWatchId = null
                    if (t == router.tab && t == AppTab.SERIES) router.openSeriesKey = null
                    router.tab = t
                },
            )
        }

        // フルスクリーン詳細。
        AnimatedVisibility(
            visible = router.detail != null,
            enter = slideInVertically(initialOffsetY = { it / 3 }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it / 3 }) + fadeOut(),
        ) {
            // Keep the last non-null book so the overlay still has content
            // while the exit animation runs.
            val lastDetail = rememberLast(router.detail)
            // During the exit animation router.detail is already null, but lastDetail still holds
            // the last book, so the content slides out instead of vanishing.
            lastDetail?.let { book ->
                Box(Modifier.fillMaxSize()) {
                    BookDetailScreen(
                        book = book,
                        saved = data.isSaved(book.itemNumber),
                        progress = data.progress,
                        onClose = { router.detail = null },
                        onBrowse = { browse(it) },
                        onAuthor = { router.pages.add(DetailPage.Author(it)) },
                        onSeries = { router.pages.add(DetailPage.SeriesPage(it)) })
                    // Only the top page of the drill-down stack is composed. It is drawn over the
                    // base book detail, inside the same overlay box.
                    router.pages.lastOrNull()?.let { page ->
                        DetailPageHost(
                            page = page,
                            data = data,
                            router = router,
                            browse = { browse(it) },
                        )
                    }
                }
            }
        }

        // フォームフルスクリーンの登録・編集。
        AnimatedVisibility(
            visible = router.adding != null,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            // router.adding is a pair of the watch to edit (null for a new one) and a prefill
            // name. rememberLast keeps it for the slide-out. This overlay comes after the detail
            // overlay, so the form covers an open detail.
            rememberLast(router.adding)?.let { (watch, prefillName) ->
                AddWatchScreenHost(
                    data = data,
                    watch = watch,
                    prefillName = prefillName,
                    router = router,
                    onRequestNotify = { requestNotify() },
                )
            }
        }
    }
}

/** Keeps the last non-null value, so content stays available during an exit animation. */
@Composable
private fun <T> rememberLast(value: T?): T? {
    // Plain array rather than State: writing it must not trigger a recomposition.
    val holder = remember { arrayOfNulls<Any?>(1) }
    // Only non-null values are stored, and the slot is never cleared. For example, detail A
    // followed by null still returns A, and a later B replaces it.
    if (value != null) holder[0] = value
    // The cast holds because only values of type T are written to the slot.
    @Suppress("UNCHECKED_CAST")
    return holder[0] as T?
}

/** Add/edit form, re-created whenever the edited watch or the prefilled name changes. */
@Composable
private fun AddWatchScreenHost(
    data: AppData,
    watch: Watch?,
    prefillName: String,
    router: Router,
    onRequestNotify: () -> Unit,
) {
    // A different watch id or prefill name starts a new key group, so the form's remembered fields
    // reset instead of carrying over from the previous entry.
    key(watch?.id, prefillName) {
        AddWatchScreen(
            data = data,
            watch = watch,
            defaultAuthor = prefillName,
            onClose = { router.adding = null },
            onSaved = { id, _ ->
                router.adding = null
                if (router.detail == null) {
                    router.tab = AppTab.WATCHES
                    router.openWatchId = id
                }
            },
            onRequestNotify = onRequestNotify,
        )
    }
}

/**
 * Draws one page of the drill-down stack and wires its actions back into router.pages. Pushing
 * adds to the end of the stack, and pop removes the last entry. Author pages show the matching
 * watch if LibraryRules.watchFor finds one, and a registration prompt otherwise. Book pages push
 * and pop the same way the base detail does.
 */
@Composable
private fun DetailPageHost(
    page: DetailPage,
    data: AppData,
    router: Router,
    browse: (Book) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Checking for an empty stack first keeps a repeated back press from calling removeAt(-1).
    val pop = {
        if (router.pages.isNotEmpty()) router.pages.removeAt(router.pages.size - 1)
    }
    fun openBook(b: Book) {
        // The page is pushed immediately, without waiting for markDetailBookSeen. Its coroutine is
        // tied to this host's scope.
        scope.launch(block = markDetailBookSeen(b))
        router.pages.add(DetailPage.BookPage(b))
    }
    // Keying on the stack depth gives every push or pop a fresh group. Remembered state from the
    // page at one depth is not reused by the page that replaces it.
    key(router.pages.size) {
        Box(Modifier.fillMaxSize().background(K.bg)) {
            when (page) {
                is DetailPage.Author -> {
                    // watchFor takes the author name and the current watches. A null result means
                    // the author is not registered, which selects the prompt screen below.
                    val w = LibraryRules.watchFor(page.name, data.watches)
                    if (w != null) {
                        WatchDetailScreen(
                            watch = w,
                            data = data,
                            onBack = pop,
                            onEdit = { router.adding = Pair(w, "") },
                            onOpen = { openBook(it) })
                    } else {
                        UnregisteredAuthorScreen(
                            name = page.name,
                            onBack = pop,
                            onAdd = { router.adding = Pair(null, page.name) })
                    }
                }
                is DetailPage.SeriesPage -> SeriesDetailScreen(
                    seriesKey = page.key,
                    data = data,
                    onBack = pop,
                    onOpen = { openBook(it) },
                    title = "戻る")
                is DetailPage.BookPage -> {
                    val b = page.book
                    BookDetailScreen(
                        book = b,
                        saved = data.isSaved(b.itemNumber),
                        progress = data.progress,
                        onClose = pop,
                        onBrowse = browse,
                        onAuthor = { router.pages.add(DetailPage.Author(it)) },
                        onSeries = { router.pages.add(DetailPage.SeriesPage(it)) },
                    )
                }
            }
        }
    }
}

/** Unregistered author drill-down: explains itself and offers a prefilled add form. */
@Composable
private fun UnregisteredAuthorScreen(name: String, onBack: () -> Unit, onAdd: () -> Unit) {
    // The system back gesture does the same as the on-screen back row, which here pops one
    // drill-down page.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().background(K.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The clip comes before clickable, so the ripple is rounded. The 44dp minimum height keeps
        // the back row large enough to tap.
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onBack)
                .defaultMinSize(minHeight = 44.dp)
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = K.text)
            Text(
                "戻る",
                Modifier.padding(start = 4.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = K.text,
            )
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 0.dp).padding(top = 80.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.PersonAdd, null, tint = K.amber, modifier = Modifier.size(44.dp))
            Text(
                "「$name」はまだ登録していません",
                Modifier.padding(top = 14.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                color = K.text,
                textAlign = TextAlign.Center,
            )
            Text(
                "登録すると、この作家の新刊が出たときにお知らせします。",
                Modifier.padding(top = 8.dp),
                fontSize = 13.sp,
                color = K.sub,
                textAlign = TextAlign.Center,
            )
            AmberButton(
                "この作家を登録する",
                Modifier.padding(top = 22.dp),
                icon = Icons.Filled.Add,
                onClick = onAdd,
            )
        }
    }
}

/**
 * Lays out four equal-width tabs. Only HOME receives the unseen count, and the other tabs always
 * pass 0, so they never show a badge.
 */
@Composable
private fun TabBar(tab: AppTab, unseen: Int, onSelect: (AppTab) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(K.tabBar)
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TabItem(Icons.Filled.AutoAwesome, "新刊", tab == AppTab.HOME, unseen, Modifier.weight(1f)) { onSelect(AppTab.HOME) }
        TabItem(Icons.AutoMirrored.Filled.LibraryBooks, "シリーズ", tab == AppTab.SERIES, 0, Modifier.weight(1f)) { onSelect(AppTab.SERIES) }
        TabItem(Icons.Filled.Groups, "登録", tab == AppTab.WATCHES, 0, Modifier.weight(1f)) { onSelect(AppTab.WATCHES) }
        TabItem(Icons.Filled.Bookmark, "マイ", tab == AppTab.MINE, 0, Modifier.weight(1f)) { onSelect(AppTab.MINE) }
    }
}

@Composable
private fun TabItem(icon: ImageVector, label: String, selected: Boolean, badge: Int, modifier: Modifier, onClick: () -> Unit) {
    // Selected tabs use the accent tint. Unselected ones use a fixed grey for both the icon and
    // the label.
    val c = if (selected) K.amber else Color(0xFF8E8E98)
    Column(
        modifier
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(vertical = 4.dp)
            // Announce selection and badge count to accessibility services.
            .semantics(mergeDescendants = true) {
                this.selected = selected
                // With badge 3 on the "新刊" tab, the description reads "新刊、新刊3冊". With badge 0, it
                // is just the label.
                contentDescription = if (badge > 0) "$label、新刊${badge}冊" else label
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Icon(icon, null, tint = c, modifier = Modifier.size(26.dp))
            // A zero or negative count draws no badge at all.
            if (badge > 0) {
                Text(
                    "$badge",
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 12.dp, y = (-6).dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFF3B30))
                        .widthIn(min = 18.dp)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The label shares the icon's tint, so selection changes both together.
        Text(label, Modifier.padding(top = 2.dp), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = c)
    }
}
