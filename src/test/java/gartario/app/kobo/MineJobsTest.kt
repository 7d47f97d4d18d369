/*
 * Mine's switches: the free-trial switch adds and removes trial editions, the notification switches
 * write Settings; swiping a saved book off あとで買う; and the free-trial rule itself.
 */
package gartario.app.kobo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.FreeTrial
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Settings
import gartario.app.kobo.data.Watch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tests Mine's switches, the swipe that removes a saved book, and FreeTrial.isFreeTrial called
 * directly. The chain runs AppRule, then the seeding rule, then the Compose rule, so MainActivity
 * starts with one watch already stored. After each tap the tests poll Repo or Settings through
 * until, which idles Compose before every read.
 */
@RunWith(RobolectricTestRunner::class)
class MineJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** One watch, 佐藤はる, and a fresh check time so the launch runs no check of its own. */
    private val watched = object : ExternalResource() {
        // runBlocking would return the result of Repo.update; the trailing Unit makes before()
        // return Unit, as ExternalResource expects.
        override fun before() = runBlocking {
            Settings.lastCheckAll = System.currentTimeMillis()
            Repo.update { it.copy(watches = listOf(Watch(author = "佐藤はる"))) }
            Unit
        }
    }

    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(watched).around(compose)

    /**
     * single fails unless exactly one watch exists, which the seeding rule provides.
     */
    private fun books() = Repo.state.value.watches.single().books
    /**
     * Idling before each poll lets writes started by a tap run on the main thread between reads.
     * It throws after 10 seconds.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }
    /**
     * Scrolls first, because the switch may lie below the visible part of the screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun mineSwitches() {
        compose.onNodeWithText("マイ").performClick()

        tap("無料お試し版も含める")
        // Turning trials on must add the TRIAL item to the watch and still leave every book seen.
        until { books().any { it.itemNumber == TRIAL } }
        assertTrue(Settings.includeFreeTrial)
        assertTrue(books().none { it.isUnseen })

        tap("無料お試し版も含める")
        // Turning trials off removes only the trial edition; the regular first volume stays.
        until { books().none { it.itemNumber == TRIAL } }
        assertFalse(Settings.includeFreeTrial)
        assertTrue(books().any { it.book.title == "海辺のカフェ(1)" })

        tap("新刊が見つかったら通知")
        // One tap each must leave both notification settings false.
        tap("配信日の朝に通知")
        assertFalse(Settings.notifyNew)
        assertFalse(Settings.notifyRelease)
    }

    @Test
    fun swipingASavedBookOffLeavesTheRowsBelowIt() {
        runBlocking {
            // The check fills the watch's books. The three volumes are then saved in the order 3,
            // 2, 1.
            Checker.checkAll(compose.activity)
            listOf("海辺のカフェ(3)", "海辺のカフェ(2)", "海辺のカフェ(1)")
                .forEach { t -> Repo.toggleSaved(books().single { it.book.title == t }.book) }
        }
        fun saved() = Repo.state.value.saved.map { it.book.title }
        fun swipe(title: String) = compose.onNodeWithText(title).performScrollTo().performTouchInput { swipeLeft() }
        compose.onNodeWithText("マイ").performClick()

        swipe("海辺のカフェ(1)")
        // After saving 3, 2, 1, Repo.saved lists them 1, 2, 3. Swiping (1) off leaves 2 then 3,
        // and both rows must still be displayed.
        until { saved() == listOf("海辺のカフェ(2)", "海辺のカフェ(3)") }
        compose.onNodeWithText("海辺のカフェ(2)").assertIsDisplayed()
        compose.onNodeWithText("海辺のカフェ(3)").assertIsDisplayed()
        swipe("海辺のカフェ(2)")
        until { saved() == listOf("海辺のカフェ(3)") }
    }

    @Test
    fun freeTrialIsAZeroPriceOrATrialPhrase() {
        // A price of 0 counts as a trial. A title ending in the 試し読み版 phrase counts at any price.
        // A title that only starts with 試し読み and lacks 版 does not count.
        assertTrue(FreeTrial.isFreeTrial("海辺のカフェ(1)", 0))
        assertTrue(FreeTrial.isFreeTrial("海辺のカフェ(1) 試し読み版", 550))
        assertFalse(FreeTrial.isFreeTrial("試し読みの楽しみ", 550))
    }

    companion object {
        private const val TRIAL = "9784200000034" // 海辺のカフェ(1) 試し読み版, price 0

        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
