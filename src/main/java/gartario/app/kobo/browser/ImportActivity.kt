/*
 * Drives an in-app WebView through a purchase-history site, reads the book list page by page
 * through injected scripts, and lets the user pick authors to register. While the phase is BROWSE,
 * a one-second poll sets the login and list-found flags that gate the start button. startReading
 * runs one coroutine that prepares the list, reads items, and turns pages until a stop rule fires,
 * then finishReading builds an ImportPlan for the review overlay. confirm hands the chosen authors
 * on. All UI state is Compose state written from the main thread, so the screen recomposes as the
 * WebView client, the poll and the reading job change it.
 */
package gartario.app.kobo.browser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayInputStream
import java.net.URI
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import gartario.app.kobo.data.ImportPlan
import gartario.app.kobo.data.LibraryImport
import gartario.app.kobo.data.LibraryParser
import gartario.app.kobo.data.Repo
import gartario.app.kobo.ui.AmberButton
import gartario.app.kobo.ui.GhostButton
import gartario.app.kobo.ui.K
import gartario.app.kobo.ui.KoboTheme

/**
 * 楽天Koboの購入履歴をアプリ内ブラウザで開き、ページを順にたどって一覧をDOMから読み出し、
 * 登録する作者の候補を選ばせる画面。
 * Cookie・ログインはWebView(CookieManager)任せで、アプリはパスワードを保持しない。
 */
class ImportActivity : ComponentActivity() {

    /**
     * Normal flow is BROWSE, READING, REVIEW, SAVING, DONE; cancelReading returns to BROWSE, and
     * SAVING and DONE share the Done overlay.
     */
    enum class Phase { BROWSE, READING, REVIEW, SAVING, DONE }

    /**
     * Created in onCreate before setContent, so Screen's AndroidView and every script call can
     * rely on it being initialised.
     */
    internal lateinit var web: WebView
    private var fixture = false
    /**
     * Held in Compose state so Screen, BottomPanel and Done recompose when it changes; the reading
     * job's catch block also reads it to tell a user cancel from other cancellation.
     */
    internal var phase by mutableStateOf(Phase.BROWSE)
    private var login by mutableStateOf(false)
    private var listFound by mutableStateOf(false)
    /**
     * Handle for the current reading coroutine, kept so cancelReading and onDestroy can stop it;
     * null when nothing is reading.
     */
    private var reading: Job? = null
    private var readCount by mutableStateOf(0)
    /**
     * -1 means the page has not reported a total; every check uses total > 0, so 0 and -1 both
     * count as unknown.
     */
    private var total by mutableStateOf(-1)
    /**
     * Set only when the next page fails to appear within the wait; the Review overlay shows it
     * beside the counts.
     */
    private var note by mutableStateOf<String?>(null)
    private var plan by mutableStateOf<ImportPlan?>(null)
    /**
     * Author names, not indexes, so the selection still matches when the author list is rebuilt.
     */
    internal val checked = mutableStateListOf<String>()
    internal var doneText by mutableStateOf("")

    /**
     * Written by Client on page start and finish; waitForList skips polls while loading, and
     * libraryOpen and the header read pageUrl.
     */
    private var pageLoading by mutableStateOf(false)
    private var pageUrl by mutableStateOf("")
    /**
     * ignoreUnknownKeys lets the scripts return extra fields without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        fixture = false

        // JavaScript and DOM storage are needed for the injected scripts; file and content access,
        // mixed content, pop-up windows, saved form data and autofill are all turned off.
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.saveFormData = false
            importantForAutofill = WebView.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            setBackgroundColor(K.bg.toArgb())
            webViewClient = Client()
        }
        // Cookies, including third-party ones, are accepted so a login made in the WebView carries
        // over to later page loads.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }
        web.loadUrl(if (fixture) FIXTURE_URL else LibraryImport.startUrl())

        // 閲覧中は、ログイン画面か・一覧が出ているかを1秒ごとに確かめる
        lifecycleScope.launch {
            // Runs for the activity's lifetime but only probes in BROWSE; a failed or unparseable
            // probe leaves the flags as they were, and the list counts as found only when not on a
            // login page, so a count of 12 on a host containing "login" still gives listFound
            // false.
            while (isActive) {
                if (phase == Phase.BROWSE) {
                    runCatching { pageState() }.getOrNull()?.let {
                        login = it.login || (UrlPolicy.hostOf(pageUrl)?.contains("login") == true)
                        listFound = it.count > 0 && !login
                        total = it.total
                    }
                }
                delay(1000)
            }
        }

        setContent {
            KoboTheme { ImportActivityContent(this@ImportActivity)() }
        }
    }

    /**
     * Every navigation passes through UrlPolicy, and in fixture mode requests to the fixture host
     * are served from bundled assets.
     */
    private inner class Client : WebViewClient() {
        /**
         * Load returns false so the WebView continues; Upgrade cancels the request and reloads the
         * main frame at decision.url, so an upgrade in a subframe is just dropped; any other
         * decision blocks the navigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return when (val decision = UrlPolicy.decide(url)) {
                is UrlPolicy.Action.Load -> false
                is UrlPolicy.Action.Upgrade -> {
                    if (request.isForMainFrame) view.loadUrl(decision.url)
                    true
                }
                else -> true
            }
        }

        /**
         * Null hands the request to the network, so only the fixture host in fixture mode is
         * intercepted; "/" maps to "index.html" and "/page2.html" to "page2.html", every asset is
         * declared text/html, and a missing asset gets a 404 with an empty body.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (!fixture || request.url.host != FIXTURE_HOST) return null
            val name = request.url.path.orEmpty().trimStart('/').ifEmpty { "index.html" }
            return runCatching {
                val stream = assets.open("library_fixture/$name")
                WebResourceResponse("text/html", "utf-8", stream)
            }.getOrElse {
                WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream("".toByteArray(Charsets.UTF_8)))
            }
        }

        /**
         * waitForList skips its polls while this flag is true, so half-loaded pages are never
         * read.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            pageLoading = true
            pageUrl = url.orEmpty()
        }

        /**
         * Flushing here writes cookies set during the page load to storage, so a login is kept if
         * the process ends.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            pageLoading = false
            pageUrl = url.orEmpty()
            CookieManager.getInstance().flush()
        }
    }

    // -------- WebViewドライバ --------

    private suspend fun eval(script: String): String? = suspendCancellableCoroutine { cont ->
        web.evaluateJavascript(script, EvalCallback(cont))
    }

    /** evaluateJavascriptの結果はJSONエンコードされた文字列で返るので、文字列の中身だけ取り出す。
     *  null・空・デコードできないときは null。 */
    private suspend fun evalString(script: String): String? {
        // The raw result is the JSON text of the JS value: a script returning the string ready
        // gives "\"ready\"", which decodes to ready, while undefined or null gives "null" and
        // yields null here, as does any non-string value that fails to decode.
        val result = eval(script) ?: return null
        if (result == "null" || result.isEmpty()) return null
        return runCatching { json.decodeFromString(String.serializer(), result) }.getOrNull()
    }

    /**
     * sig is compared before and after a page turn to tell that a new page has rendered.
     */
    private data class PageState(val login: Boolean, val count: Int, val total: Int, val sig: String)

    /**
     * Missing fields default to not logged in, count 0, total -1 and an empty sig; a result that
     * is not a JSON object throws from jsonObject, so callers that must not fail wrap it in
     * runCatching.
     */
    private suspend fun pageState(): PageState? {
        val raw = evalString(LibraryScripts.state) ?: return null
        val obj = json.parseToJsonElement(raw).jsonObject
        return PageState(
            obj.bool("login"),
            obj["count"]?.jsonPrimitive?.intOrNull ?: 0,
            obj["total"]?.jsonPrimitive?.intOrNull ?: -1,
            obj["sig"]?.jsonPrimitive?.content ?: "",
        )
    }

    /**
     * A missing key, a JSON null or a non-boolean value all read as false.
     */
    private fun JsonObject.bool(k: String): Boolean = this[k]?.jsonPrimitive?.booleanOrNull ?: false

    /** 読み込み中でなく、一覧が描画される(changedFrom を渡したときは sig が変わる)までポーリングする。
     *  timeoutMs を過ぎたら null */
    private suspend fun waitForList(timeoutMs: Long = 20_000, changedFrom: String? = null): PageState? {
        // Sleeps first and then checks every 500 ms, so the default 20 s allows about 40 checks; a
        // failed probe or an empty list just moves on to the next check, and with changedFrom the
        // list must also carry a different sig.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            delay(500)
            if (pageLoading) continue
            val state = runCatching { pageState() }.getOrNull() ?: continue
            if (state.count > 0 && (changedFrom == null || state.sig != changedFrom)) return state
        }
        return null
    }

    // -------- 読み取りループ --------

    private fun startReading() {
        // Phase changes first, which hides the start button and stops the BROWSE poll from
        // updating flags during the read.
        phase = Phase.READING
        readCount = 0
        note = null
        reading = lifecycleScope.launch {
            // Insertion order is kept, so items reach finishReading in the order they were first
            // read.
            val raw = LinkedHashMap<String, String>() // 同じ本が別ページに再登場しても重複しない
            try {
                // 一覧の準備スクリプトを4回流す。ready が返らなければ少し待ってから一覧の描画を待つ
                repeat(4) {
                    if (evalString(LibraryScripts.prepare) == "ready") return@repeat
                    delay(1500)
                    waitForList()
                }
                // MAX_PAGES caps the loop at 60 pages even when the page keeps offering a next
                // one.
                for (page in 0 until MAX_PAGES) {
                    if (!isActive) break
                    // A null read ends the loop and keeps what was read.
                    val pageJson = evalString(LibraryScripts.read) ?: break
                    val items = json.parseToJsonElement(pageJson).jsonArray
                    val before = raw.size
                    for (el in items) {
                        // Each array element is a JSON string that itself holds one item's JSON;
                        // items the parser rejects are skipped.
                        val itemJson = el.jsonPrimitive.content
                        val item = LibraryParser.parseItem(itemJson) ?: continue
                        // The link is the key, falling back to the title when the link is empty.
                        val key = item.link.ifEmpty { item.title }
                        // putIfAbsent keeps the first copy, so a book shown again on a later page
                        // neither adds to readCount nor replaces the stored text.
                        raw.putIfAbsent(key, itemJson)
                    }
                    readCount = raw.size
                    val state = pageState()
                    // Only a positive total replaces the stored one, so a page that drops the
                    // count does not erase a total already known.
                    if (state != null && state.total > 0) total = state.total
                    // 全冊読めたか、読み出しが増えなくなったら終わり
                    if ((total > 0 && raw.size >= total) || (raw.size == before && page > 0)) break
                    // Avoids turning to a page that the loop would never read.
                    if (page + 1 >= MAX_PAGES) break

                    // The sig is captured before the page turn so waitForList can wait for it to
                    // change.
                    val sig = pageState()?.sig
                    if (evalString(LibraryScripts.next) == "end") break // 次ページなし
                    delay(1000)
                    // On timeout the loop stops and the items read so far still go on to review,
                    // with the note explaining why.
                    if (waitForList(changedFrom = sig) == null) {
                        note = "次のページが開けなかったので、ここまでで止めました"
                        break
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation from elsewhere, such as onDestroy while still READING, is rethrown,
                // so in neither case does finishReading run.
                if (phase == Phase.READING) throw e // cancelReading() で止めたときは何もせず終わる
                return@launch
            }
            // Reached on every normal exit from the loop, including a break after a failed page
            // turn or a null read.
            finishReading(raw.values.toList())
        }
    }

    // -------- レビュー・取り込み --------

    private fun finishReading(rawItems: List<String>) {
        // Items are stored as raw JSON, so they are parsed again here and any that fail are
        // dropped.
        val items = rawItems.mapNotNull { LibraryParser.parseItem(it) }
        val state = Repo.state.value
        // The plan is built against the current watches and progress in Repo, so registered flags
        // reflect the state at this moment.
        val result = LibraryImport.plan(items, state.watches, state.progress)
        plan = result
        // 未登録の作者を最初から全員チェックしておく
        checked.clear()
        checked.addAll(result.authors.filter { !it.registered }.map { it.name })
        phase = Phase.REVIEW
    }

    /**
     * Phase must change before the cancel, because the reading coroutine's catch block checks
     * phase to decide whether to rethrow.
     */
    fun cancelReading() {
        phase = Phase.BROWSE
        reading?.cancel()
        reading = null
    }

    /**
     * Uses the same filter as the Review button count, so registered authors are never sent even
     * if their names are in checked.
     */
    private fun confirm() {
        val result = plan ?: return
        phase = Phase.SAVING
        val chosen = result.authors.filter { !it.registered && it.name in checked }.map { it.name }
        lifecycleScope.launch {
            runImport(chosen, result)
        }
    }

    /** 閲覧中は一覧が見つかったか購入履歴のページにいるときだけ true。ほかの段階では常に true */
    private fun libraryOpen(): Boolean {
        if (phase != Phase.BROWSE) return true
        if (listFound) return true
        // A URL that fails to parse counts as not the library; in fixture mode only the fixture
        // host's index.html counts.
        val uri = runCatching { URI(pageUrl) }.getOrNull() ?: return false
        return if (fixture) {
            uri.host == FIXTURE_HOST && uri.path.orEmpty().endsWith("index.html")
        } else {
            LibraryImport.isLibraryPage(pageUrl)
        }
    }

    // -------- UI --------

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    internal fun Screen() {
        // The login banner is hidden while the keyboard is up, leaving room for the login form.
        val imeOpen = WindowInsets.isImeVisible
        // 閲覧中・読み込み中で、購入履歴のページが開いているときだけ下の操作パネルを出す
        val showPanel = (phase == Phase.BROWSE || phase == Phase.READING) && libraryOpen()

        Column(Modifier.fillMaxSize().background(K.bg).imePadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(48.dp)
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing is disabled during SAVING so the activity is not finished in the middle
                // of an import.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Button, onClick = { finish() }, enabled = phase != Phase.SAVING)
                        .semantics { contentDescription = "閉じる" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, null, tint = K.text, modifier = Modifier.size(22.dp))
                }
                Text("購入履歴から取り込む", color = K.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.padding(start = 4.dp))
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Lock, null, tint = K.sub, modifier = Modifier.size(11.dp))
                // Falls back to a fixed host name when pageUrl has no host, as before the first
                // page starts loading.
                Text(
                    UrlPolicy.hostOf(pageUrl) ?: "books.rakuten.co.jp",
                    color = K.sub,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 3.dp, end = 8.dp).widthIn(max = 170.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // BottomPanel pads for the navigation bar itself, so this Box does so only when the
            // panel is hidden.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (!showPanel) Modifier.navigationBarsPadding() else Modifier),
            ) {
                Column(Modifier.fillMaxSize()) {
                    if (login && phase == Phase.BROWSE && !imeOpen) {
                        Box(
                            Modifier.fillMaxWidth().height(32.dp).background(K.amber).padding(horizontal = 16.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text("楽天にログインしてください", color = K.onAmber, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                        }
                    }
                    // The factory returns the single WebView built in onCreate, so navigation
                    // state survives recomposition; onDestroy detaches it from this parent before
                    // destroying it.
                    AndroidView(factory = { web }, modifier = Modifier.weight(1f).fillMaxWidth())
                }

                // Review and Done are drawn inside the same Box after the WebView, so they cover
                // the browser instead of replacing it.
                when (phase) {
                    Phase.REVIEW -> Review()
                    Phase.SAVING, Phase.DONE -> Done()
                    else -> {}
                }
            }

            if (showPanel) {
                BottomPanel()
            }
        }
    }

    @Composable
    private fun BottomPanel() {
        Column(
            Modifier
                .fillMaxWidth()
                .background(K.surface)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // During READING the panel shows progress and a cancel button in place of the start
            // button.
            if (phase == Phase.READING) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = K.amber)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text("${readCount}冊読み込みました", color = K.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (total > 0) "全部で${total}冊。ページを順に開いています" else "ページを順に開いています",
                            color = K.sub,
                            fontSize = 11.5.sp,
                        )
                    }
                    GhostButton("やめる") { cancelReading() }
                }
            } else {
                // login is checked first, so the login hint wins even if a list was also detected.
                Text(
                    when {
                        login -> "ログインすると、購入した本の一覧が開きます。パスワードはアプリでは保存しません。"
                        listFound -> "本の一覧が見つかりました。追加した書籍を100件ずつ順に読み込みます。"
                        else -> "購入履歴のページを開いています…"
                    },
                    color = K.sub,
                    fontSize = 12.sp,
                )
                // Enabled only when the poll has found a list on a page that is not a login page.
                AmberButton(
                    "読み込みを始める",
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    enabled = listFound,
                    onClick = { startReading() },
                )
            }
        }
    }

    @Composable
    private fun Review() {
        // Nothing is drawn until finishReading has set a plan.
        val result = plan ?: return
        Column(Modifier.fillMaxSize().background(K.bg)) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text("登録する作者を選んでください", color = K.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text(
                    "${result.read}冊を読み込みました（雑誌・アンソロジー・お試し版など${result.skipped}冊は除きました）",
                    color = K.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                note?.let { Text(it, color = K.amber2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
                Text(
                    "シリーズの購入済み ${result.marks.size}件",
                    color = K.amber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                // Author names serve as list keys, so they must be unique within result.authors.
                items(result.authors.size, key = { result.authors[it].name }, itemContent = { ReviewItem(result.authors, this@ImportActivity)(this, it) })
            }

            Column(Modifier.fillMaxWidth().background(K.surface).navigationBarsPadding().padding(16.dp)) {
                // With 0 authors checked but 3 marks, the button offers marks only and stays
                // enabled; with neither, it is disabled.
                val count = result.authors.count { !it.registered && it.name in checked }
                Text("登録した作者の本は新刊として扱わず、通知もしません。", color = K.sub, fontSize = 11.5.sp)
                AmberButton(
                    if (count > 0) "作者${count}人を登録する" else "シリーズの印だけつける",
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    enabled = count > 0 || result.marks.isNotEmpty(),
                    onClick = { confirm() },
                )
            }
        }
    }

    @Composable
    private fun Done() {
        Column(
            Modifier.fillMaxSize().background(K.bg).navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            // Shows a spinner while saving; the close button below is enabled only once the phase
            // reaches DONE.
            if (phase == Phase.SAVING) {
                CircularProgressIndicator(color = K.amber)
            } else {
                Icon(Icons.Filled.CheckCircle, null, tint = K.amber, modifier = Modifier.size(64.dp))
                Text(doneText, color = K.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 16.dp))
                Text(
                    "作者の本は、このあと順に読み込みます。新刊の通知はしません。",
                    color = K.sub,
                    fontSize = 12.5.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            AmberButton("閉じる", Modifier.fillMaxWidth().height(52.dp), enabled = phase == Phase.DONE) { finish() }
        }
    }

    /**
     * The WebView is paused and resumed with the activity, and cookies are flushed on pause so a
     * login survives the app being killed in the background.
     */
    override fun onResume() { super.onResume(); web.onResume() }
    override fun onPause() {
        web.onPause()
        CookieManager.getInstance().flush()
        super.onPause()
    }

    /**
     * Cancelling while still READING takes the rethrow path in the catch block, so finishReading
     * does not run; the view is removed from its Compose parent before destroy.
     */
    override fun onDestroy() {
        reading?.cancel()
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_FIXTURE = "fixture"
        private const val FIXTURE_HOST = "kobo-fixture.test"
        private const val FIXTURE_URL = "https://$FIXTURE_HOST/login.html"
        /**
         * Upper bound on pages turned in one reading run.
         */
        private const val MAX_PAGES = 60

        /** fixture = assets/library_fixture/ のHTMLで検証する開発用モード(画面側では常にfalseで入る) */
        fun open(context: Context, fixture: Boolean = false) {
            // The flag travels as an Intent extra under EXTRA_FIXTURE.
            context.startActivity(
                Intent(context, ImportActivity::class.java).putExtra(EXTRA_FIXTURE, fixture),
            )
        }
    }
}
