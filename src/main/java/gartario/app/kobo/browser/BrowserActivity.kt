/*
 * Runs an in-app browser screen that hosts one WebView inside a Compose layout, with a title and
 * host header, a thin progress bar and a bottom bar for back, forward and handing the page to
 * another app. Every starting URL, main-frame link, subframe navigation and hand-off is classified
 * by UrlPolicy.decide, and the result chooses whether to load it, load a rewritten URL, ask before
 * launching an external app, or block it. WebViewClient and WebChromeClient callbacks write
 * Compose state fields that Screen reads, so page events redraw the header, progress bar and
 * buttons. The web field is created in onCreate before setContent, and the lifecycle overrides
 * check isInitialized before touching it. The companion also offers a standalone wipe of the login
 * data the WebView keeps.
 */
package gartario.app.kobo.browser

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import gartario.app.kobo.ui.CircleIconButton
import gartario.app.kobo.ui.K
import gartario.app.kobo.ui.KoboTheme

/**
 * Owns a single WebView for its whole life: it is built in onCreate, handed unchanged to
 * AndroidView on every composition, and detached and destroyed in onDestroy.
 */
class BrowserActivity : ComponentActivity() {

    companion object {
        /**
         * Extra key that onCreate reads once; a missing value becomes an empty string and is
         * classified like any other input.
         */
        const val EXTRA_URL = "url"

        // 呼び出し側はExplicitIntentを組み立てず、ここから開く。
        fun open(context: Context, url: String) {
            // Only the URL is passed here; whether it may be loaded is decided later in onCreate.
            context.startActivity(
                Intent(context, BrowserActivity::class.java).putExtra(EXTRA_URL, url)
            )
        }

        // WebViewに残るストレージ・キャッシュ・フォーム/認証情報・Cookieをまとめて消し、
        // Cookieの削除が終わったらdoneを呼ぶ。
        fun clearLoginData(context: Context, done: () -> Unit) {
            // Storage is cleared synchronously first, and cookies are cleared last because their
            // removal is asynchronous and done must wait for it.
            WebStorage.getInstance().deleteAllData()
            // キャッシュ・フォーム候補・履歴は一時的なWebView経由で消す。
            val tempWebView = WebView(context)
            tempWebView.clearCache(true)
            tempWebView.clearFormData()
            tempWebView.clearHistory()
            tempWebView.destroy()
            // HTTP認証の保存パスワードとフォーム候補はWebViewDatabase側にも残るので消す。
            @Suppress("DEPRECATION")
            run {
                val db = WebViewDatabase.getInstance(context)
                db.clearHttpAuthUsernamePassword()
                db.clearFormData()
            }
            // done is called only from the removal callback, after flush, so code that runs in
            // done sees the cookie removal already written to storage; the callback's boolean
            // result is ignored.
            CookieManager.getInstance().removeAllCookies {
                CookieManager.getInstance().flush()
                done()
            }
        }
    }

    /**
     * lateinit because it needs the Activity as its context; AndroidView returns this same
     * instance, so recomposition never rebuilds the page.
     */
    private lateinit var web: WebView

    /**
     * These snapshot-state fields are written only by the WebView callbacks and updateNav, and are
     * read by Screen, so each write triggers a recomposition.
     */
    private var pageTitle by mutableStateOf("")
    private var pageUrl by mutableStateOf("")
    /**
     * Fraction from 0 to 1, taken from the chrome client's 0 to 100 percent value.
     */
    private var pageProgress by mutableFloatStateOf(0f)
    private var loading by mutableStateOf(false)
    private var canBack by mutableStateOf(false)
    private var canForward by mutableStateOf(false)

    // null=非表示, (target, 利用者に見せるアプリ名) のときにダイアログを出す。
    private var askExternal by mutableStateOf<Pair<String, String>?>(null)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bars are transparent and content draws behind them, so Screen applies
        // statusBarsPadding and navigationBarsPadding itself.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            // DOM Storage(localStorage等)を有効にする。
            settings.domStorageEnabled = true
            // file://やcontent://の読み込みを許さない。既定値はAPIで違うので明示する。
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // https上の混在コンテンツ(httpサブリソース)をブロックする。
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // 新規ウィンドウ(onCreateWindow)は実装していないので開かせない。
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            // フォーム入力内容を保存しない。
            settings.saveFormData = false
            // Keeps the WebView and everything inside it away from autofill services, in line with
            // saveFormData = false above.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            // A dark background keeps the view from showing white before the first page paints.
            setBackgroundColor(K.bg.toArgb())

            // Client sends navigations through UrlPolicy and updates URL and nav state; the chrome
            // client below supplies progress and title.
            webViewClient = Client()
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // For example, 45 becomes 0.45, which Screen uses as a fraction of the width.
                    pageProgress = newProgress / 100f
                }
                override fun onReceivedTitle(view: WebView, title: String?) {
                    // A null title becomes empty, and Screen shows its loading label for an empty
                    // title.
                    pageTitle = title ?: ""
                }
            }
        }

        // Cookieとサードパーティ Cookieを許可する。
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, so this has to run after web
            // exists.
            setAcceptThirdPartyCookies(web, true)
        }

        // On recreation, restoreState brings back the back/forward list and the current page, and
        // the intent URL is neither read nor checked again.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            // A missing extra becomes an empty string, so decide receives a String in every case.
            val input = intent.getStringExtra(EXTRA_URL).orEmpty()
            // Load opens the input exactly as given and Upgrade opens the URL the action carries;
            // AskExternal and Block close the screen immediately with no dialog.
            when (val action = UrlPolicy.decide(input)) {
                is UrlPolicy.Action.Load -> web.loadUrl(input)
                is UrlPolicy.Action.Upgrade -> web.loadUrl(action.url)
                else -> finish()
            }
        }

        setContent {
            KoboTheme {
                Screen()

                // The dialog shows while askExternal is non-null; Open, Cancel and an outside tap
                // all reset it to null, and Open launches the app before that reset.
                askExternal?.let { (target, name) ->
                    AlertDialog(
                        onDismissRequest = { askExternal = null },
                        confirmButton = {
                            TextButton(onClick = { launchExternal(target); askExternal = null }) { Text("開く") }
                        },
                        dismissButton = { TextButton(onClick = { askExternal = null }) { Text("キャンセル") } },
                        title = { Text("$name を開きますか？", color = K.text) },
                        text = {
                            Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                                // The full target is placed in a scrollable column capped at
                                // 260dp, so a long URL with query data is shown completely without
                                // pushing the buttons off screen.
                                Text("次の宛先に情報を送ります：", color = K.sub, fontSize = 13.sp)
                                Text(target, color = K.text, fontSize = 12.sp)
                            }
                        },
                        containerColor = K.surface2,
                    )
                }
            }
        }
    }

    @Composable
    private fun Screen() {
        // imePadding shrinks the column when the keyboard opens, so the weighted WebView area gets
        // smaller instead of being covered.
        Column(
            Modifier
                .fillMaxSize()
                .background(K.bg)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ヘッダー
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleIconButton(icon = Icons.Filled.Close, label = "閉じる", onClick = { finish() })
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        pageTitle.ifEmpty { "読み込んでいます…" },
                        color = K.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Lock, null, modifier = Modifier.size(11.dp), tint = K.sub)
                        // Shows only the host of the current URL; an empty string is shown when
                        // hostOf gives null.
                        Text(
                            UrlPolicy.hostOf(pageUrl).orEmpty(),
                            color = K.sub, fontSize = 11.5.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 3.dp),
                        )
                    }
                }
                // Reloads in place; the client callbacks then update loading, progress and title.
                CircleIconButton(icon = Icons.Filled.Refresh, label = "読み込み直す") { web.reload() }
            }

            // 進捗バー(2dp)
            val progressTarget = if (loading) pageProgress.coerceAtLeast(0.08f) else 1f
            // While loading, the target is floored at 0.08 so the bar is visible right away, for
            // example 0 becomes 0.08 and 0.45 stays 0.45; animateFloatAsState smooths the jumps
            // between progress updates.
            val animated by animateFloatAsState(progressTarget, label = "progress")
            Box(Modifier.fillMaxWidth().height(2.dp), contentAlignment = Alignment.TopStart) {
                // The bar is drawn only while loading, so the target of 1 set at finish is never
                // visible; the box disappears at the same moment.
                if (loading) {
                    Box(
                        Modifier
                            .fillMaxWidth(animated)
                            .height(2.dp)
                            .background(Brush.horizontalGradient(listOf(K.amber2, K.amber)))
                    )
                }
            }

            // WebViewを直接埋め込む
            AndroidView(factory = { web }, modifier = Modifier.weight(1f).fillMaxWidth())

            // 下部バー。ナビゲーションバーの分だけ自前でpaddingを当てる
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF0A0A0E))
                    .navigationBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // enabled comes from canBack and canForward, which only updateNav changes.
                CircleIconButton(icon = Icons.AutoMirrored.Filled.ArrowBack, label = "戻る",
                    enabled = canBack) { web.goBack() }
                Spacer(Modifier.width(10.dp))
                CircleIconButton(icon = Icons.AutoMirrored.Filled.ArrowForward, label = "進む",
                    enabled = canForward) { web.goForward() }
                Spacer(Modifier.weight(1f))
                // The pill has a semantics description because its icon has a null
                // contentDescription.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.1f))
                        .clickable(role = Role.Button) { openInOtherBrowser() }
                        .height(40.dp)
                        .padding(horizontal = 14.dp)
                        .semantics { contentDescription = "ほかのブラウザで開く" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, null,
                        modifier = Modifier.size(16.dp), tint = K.text)
                    Text("ほかのブラウザで開く", modifier = Modifier.padding(start = 6.dp),
                        color = K.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    /**
     * Called from page start, page finish and history updates; these are the only places the two
     * flags change.
     */
    private fun updateNav() {
        canBack = web.canGoBack()
        canForward = web.canGoForward()
    }

    /**
     * Finds the app that would handle the target so the dialog can name it. Any failure, such as a
     * URI that cannot be parsed, gives a null label, and friendlyName then builds the text from
     * the scheme and that label.
     */
    private fun externalName(target: String, scheme: String): String {
        val label = try {
            // Component and selector are cleared as launchExternal clears them, so the app named
            // is the one the launch reaches.
            val intent = if (scheme == "intent") Intent.parseUri(target, Intent.URI_INTENT_SCHEME).apply { component = null; selector = null }
                         else Intent(Intent.ACTION_VIEW, Uri.parse(target))
            intent.resolveActivity(packageManager)?.let {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(it.packageName, 0)).toString()
            }
        } catch (_: Exception) { null }
        return UrlPolicy.friendlyName(scheme, label)
    }

    private fun launchExternal(target: String) {
        // If no scheme can be read, nothing is launched; the dialog has still been closed by the
        // caller.
        val scheme = UrlPolicy.schemeOf(target) ?: return
        try {
            // The category is added and component and selector are cleared, so an intent: URI from
            // a page cannot name an exact component or reroute the match through a selector;
            // Android resolves the intent from its remaining fields.
            val intent = if (scheme == "intent") {
                Intent.parseUri(target, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE)
            }
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // When no app can handle an intent: URI, its fallback URL (if fallbackUrlOf finds one)
            // is loaded in this WebView; every other case shows the not-found toast.
            val fallback = if (scheme == "intent") UrlPolicy.fallbackUrlOf(target) else null
            if (fallback != null) web.loadUrl(fallback)
            else Toast.makeText(this, "開けるアプリが見つかりませんでした", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, "開けませんでした", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openInOtherBrowser() {
        // The WebView's own URL is preferred; pageUrl covers the time before the WebView reports
        // one.
        val url = web.url ?: pageUrl
        // Only URLs that decide classifies as Load are handed to another browser; anything else is
        // ignored without a message.
        if (UrlPolicy.decide(url) is UrlPolicy.Action.Load) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "ブラウザが見つかりませんでした", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returning true from shouldOverrideUrlLoading cancels a navigation and false lets the WebView
     * carry on.
     */
    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // iframe/サブリソース(広告等)は黙って読み込みだけ止める。ダイアログ連打を避ける。
            if (!request.isForMainFrame) {
                // For subframes, only Load continues; Upgrade, AskExternal and Block are all
                // cancelled without a dialog.
                return UrlPolicy.decide(url) !is UrlPolicy.Action.Load
            }
            // Upgrade cancels this request and starts a new load at the rewritten URL; AskExternal
            // and Block both cancel the navigation.
            return when (val action = UrlPolicy.decide(url)) {
                is UrlPolicy.Action.Load -> false
                is UrlPolicy.Action.Upgrade -> { view.loadUrl(action.url); true }
                is UrlPolicy.Action.AskExternal -> {
                    // Only the first pending request is kept, so further ones that arrive while
                    // the dialog is open are dropped instead of replacing it.
                    if (askExternal == null) askExternal = url to externalName(url, action.scheme)
                    true
                }
                is UrlPolicy.Action.Block -> true
            }
        }

        /**
         * pageProgress is not reset here; the 0.08 floor in Screen keeps the bar visible until new
         * progress arrives.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            loading = true
            pageUrl = url ?: ""
            updateNav()
        }
        override fun onPageFinished(view: WebView, url: String?) {
            loading = false
            pageUrl = url ?: ""
            pageTitle = view.title ?: ""
            updateNav()
            // Writes cookies to storage after each page, so a login is kept even if the process
            // ends without a normal pause.
            CookieManager.getInstance().flush()
        }
        /**
         * Catches history changes that can come without a page start, such as same-document
         * navigation, keeping the host line and nav buttons in step.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            pageUrl = url ?: ""
            updateNav()
        }
    }

    /**
     * Saves into the same Bundle that onCreate later hands to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::web.isInitialized) web.saveState(outState)
    }
    /**
     * Resumes the WebView's paused work when the screen comes back.
     */
    override fun onResume() { super.onResume(); if (this::web.isInitialized) web.onResume() }
    /**
     * Pauses the WebView before super and flushes cookies, because the process may be killed at
     * any time after a pause.
     */
    override fun onPause() {
        if (this::web.isInitialized) web.onPause()
        CookieManager.getInstance().flush()
        super.onPause()
    }
    /**
     * Removes the WebView from its Compose parent before destroying it, so no view hierarchy still
     * holds a destroyed view.
     */
    override fun onDestroy() {
        if (this::web.isInitialized) {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }
}
