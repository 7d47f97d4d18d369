/*
 * The in-app browser: what it loads, blocks or hands to another app only after asking; clearing the
 * login data from Mine; and the URL policy's rules.
 */
package gartario.app.kobo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gartario.app.kobo.browser.BrowserActivity
import gartario.app.kobo.browser.UrlPolicy
import gartario.app.kobo.browser.UrlPolicy.Action
import gartario.app.kobo.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Tests pair an empty Compose rule with Robolectric activities, because each test builds or
 * launches its own activity.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserJobTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<KoboApp>()

    /**
     * Returns an unstarted controller; callers choose create() to stop early or setup() to reach
     * resumed.
     */
    private fun browser(url: String) = Robolectric.buildActivity(
        BrowserActivity::class.java,
        Intent(app, BrowserActivity::class.java).putExtra(BrowserActivity.EXTRA_URL, url),
    )

    /**
     * Runs the browser to resumed and reports the URL the shadow WebView last loaded, or null if
     * none was loaded.
     */
    private fun loaded(url: String): String? = shadowOf(findWeb(browser(url).setup().get().window.decorView)).lastLoadedUrl

    /** A main-frame link the page asks the WebView to follow. */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // Main frame with a gesture, as for a link the user tapped on the page.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsHttpsUpgradesHttpBlocksAndAsksBeforeLeaving() {
        assertEquals(PAGE, loaded(PAGE))
        // An http address is expected to load as its https form.
        assertEquals(PAGE, loaded("http://books.rakuten.co.jp/rk/1/"))
        // A javascript: address must finish the activity right after create.
        assertTrue(browser("javascript:alert(1)").create().get().isFinishing)

        val page = browser(PAGE).setup().get()
        val web = findWeb(page.window.decorView)
        // Clears earlier starts, so the later check sees only what the dialog starts.
        shadowOf(app).clearNextStartedActivities()
        val market = "market://details?id=com.kobobooks.android"
        // Returning true means the WebView does not load the link; instead a confirmation naming
        // Google Play appears and nothing starts until 開く is tapped.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link(market)))
        compose.onNodeWithText("Google Play を開きますか？").assertExists()
        assertNull(shadowOf(app).nextStartedActivity)
        compose.onNodeWithText("開く").performClick()
        assertEquals(Uri.parse(market), shadowOf(app).nextStartedActivity.data)
        // Handing the link to another app leaves the browser open.
        assertFalse(page.isFinishing)
    }

    @Test
    fun clearingTheLoginFromMineRemovesTheCookies() {
        Settings.lastCheckAll = System.currentTimeMillis()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(PAGE, "session=1")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("マイ").performClick()
            // The row sits below the fold on Mine, so it is scrolled into view before the tap.
            compose.onNodeWithText("ログイン情報を消す").performScrollTo().performClick()
            // The first tap only asks; this confirmation button is what clears the login.
            compose.onNodeWithText("ログインをリセット").performClick()
            compose.onNodeWithText("ログイン情報を消しました").assertExists()
        }
        // Checked after the activity closes, so the cookie for PAGE must be gone, not just hidden.
        assertNull(cookies.getCookie(PAGE))
    }

    @Test
    fun urlPolicyRules() {
        // Leading spaces and an upper-case scheme are still accepted.
        assertEquals(Action.Load, UrlPolicy.decide(" HTTPS://books.rakuten.co.jp/"))
        assertEquals(Action.Upgrade("https://books.rakuten.co.jp/a"), UrlPolicy.decide(" http://books.rakuten.co.jp/a"))
        // The intent scheme is not loaded but asked about, carrying the address and the scheme
        // name.
        assertEquals(Action.AskExternal("intent://x#Intent;end", "intent"), UrlPolicy.decide("intent://x#Intent;end"))
        // No host, no scheme, a malformed scheme, a dangerous scheme: all blocked.
        listOf("https:///a", "http:books", "books.rakuten.co.jp/a", "1x:y", "JavaScript:alert(1)", "file:///data")
            .forEach { assertEquals(it, Action.Block, UrlPolicy.decide(it)) }
        // An address java.net.URI rejects still yields its host.
        assertEquals("books.rakuten.co.jp", UrlPolicy.hostOf("https://books.rakuten.co.jp/search?q=a b"))
        // A space in the query still loads, as hostOf finds the host without java.net.URI.
        assertEquals(Action.Load, UrlPolicy.decide("https://books.rakuten.co.jp/search?q=a b"))

        // A supplied label wins over the name derived from the scheme.
        assertEquals("Kobo", UrlPolicy.friendlyName("market", "Kobo"))
        // Known schemes map to fixed names, and any other scheme such as sms falls back to ほかのアプリ.
        mapOf("market" to "Google Play", "tel" to "電話", "mailto" to "メール", "rakutenkobo" to "楽天Kobo アプリ", "sms" to "ほかのアプリ")
            .forEach { (scheme, name) -> assertEquals(name, UrlPolicy.friendlyName(scheme, null)) }
    }

    /**
     * Searches the view tree depth-first; runCatching skips branches without a WebView, and
     * firstNotNullOf throws when no child anywhere has one.
     */
    private fun findWeb(v: View): WebView = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { findWeb(v.getChildAt(it)) }.getOrNull() }
        else -> error("no WebView")
    }

    companion object {
        private const val PAGE = "https://books.rakuten.co.jp/rk/1/"

        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
