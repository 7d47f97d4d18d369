/*
 * Notifications: found books are announced (unless switched off) and the notice opens the book,
 * also in the running activity; release-day reminders are WorkManager jobs due at 08:00 Tokyo that
 * post the 発売日 notice, and the 配信日の朝に通知 switch cancels them.
 */
package gartario.app.kobo

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Settings
import gartario.app.kobo.data.Watch
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks notifications end to end with no activity rule. Notices are read from Robolectric's
 * shadow NotificationManager, and activities are launched through ActivityScenario for the empty
 * Compose rule to inspect. Each test seeds watches, runs Checker.checkAll on the application, then
 * inspects the posted notices or WorkManager's release jobs. startApp has to finish before any
 * test body, so that the app's startup job cannot run after the test's work is scheduled.
 */
@RunWith(RobolectricTestRunner::class)
class NotifierJobTest {
    /**
     * An empty rule starts no activity; it finds the Compose content of whatever ActivityScenario
     * launches.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<KoboApp>()
    /**
     * A getter, so each read sees every notice posted up to that moment.
     */
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Pairs a notice's title with its text, so one assertEquals compares both.
     */
    private fun Notification.texts() = extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
        extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun watch(vararg authors: String) = runBlocking {
        // Replaces all watches. Order follows argument position, starting at 0 for the first
        // author.
        Repo.update { d -> d.copy(watches = authors.mapIndexed { i, a -> Watch(author = a, order = i) }) }
    }

    @Before
    fun startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The startup job (migration, schedule) would cancel all work: let it finish first.
        val end = System.nanoTime() + 10_000_000_000
        while (!app.startup.isCompleted) {
            check(System.nanoTime() < end) { "startup did not finish" }
            // idle runs the queued main-looper tasks, which is where the startup job makes
            // progress.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun foundBooksAreAnnouncedAndTheNoticeOpensTheBook() {
        watch("佐藤はる")
        // With notifyNew off, the first check still finds three new books but posts nothing.
        Settings.notifyNew = false
        runBlocking { Checker.checkAll(app) }
        assertEquals(3, Repo.state.value.watches.single().newCount)
        assertTrue(notices.isEmpty())

        Settings.notifyNew = true
        // The fourth volume is added after notifyNew is back on, so the second check finds exactly
        // one new book and posts one notice.
        StandIn.add("3", NEW, "佐藤はる", "海辺のカフェ(4)", "", "海辺のカフェ", "潮風社", "583", "冬の特別メニュー。")
        runBlocking { Checker.checkAll(app) }
        val notice = notices.single()
        assertEquals("海辺のカフェ(4)" to "新刊が見つかりました・佐藤はる", notice.texts())

        // The notice's PendingIntent is unwrapped to its saved Intent and launched. Seeing the
        // book's description proves the detail opened, and the book must then be seen.
        ActivityScenario.launch<MainActivity>(shadowOf(notice.contentIntent).savedIntent).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("冬の特別メニュー。").fetchSemanticsNodes().isNotEmpty() }
        }
        assertFalse(Repo.state.value.watches.single().books.single { it.itemNumber == NEW }.isUnseen)
    }

    @Test
    fun aNoticeTappedWhileTheAppIsOpenReachesTheRunningActivity() {
        watch("佐藤はる")
        runBlocking { Checker.checkAll(app) }
        val notice = notices.single { it.texts().first == "海辺のカフェ(2)" }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            notice.contentIntent.send()
            // send only records the intent as the next started activity; it does not reach the
            // running one.
            val tap = shadowOf(app).nextStartedActivity
            // Robolectric keeps no task. Android hands a single-top tap to the standard activity
            // on top through onNewIntent; with CLEAR_TOP alone it finishes it and starts a new one.
            assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
            // Handing the recorded intent over through onNewIntent must show that book's
            // description in the activity that is already running.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("夏の常連客。").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun releaseDayReminder() {
        watch("佐藤はる", "山田ゆき")
        runBlocking { Checker.checkAll(app) }
        val wm = WorkManager.getInstance(app)
        // 海辺のカフェ(3) is out in 5 days, 星の図書館 5巻 in 12.
        val (cafe, library) = wm.getWorkInfosByTag("release").get().sortedBy { it.nextScheduleTimeMillis }
        val tokyo = ZoneId.of("Asia/Tokyo")
        // Today in Tokyo plus five days, at 08:00, as epoch milliseconds. The job's due time may
        // differ from it by under a minute.
        val morning = LocalDate.now(tokyo).plusDays(5).atTime(8, 0).atZone(tokyo).toInstant().toEpochMilli()
        assertTrue(abs(cafe.nextScheduleTimeMillis - morning) < 60_000)
        assertEquals(WorkInfo.State.ENQUEUED, library.state)

        // Marking the initial delay as met runs the cafe job, and its notice is checked straight
        // after.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(cafe.id)
        assertTrue(notices.any { it.texts() == "海辺のカフェ(3)" to "本日配信・佐藤はる" })

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("マイ").performClick()
            // Switching off 配信日の朝に通知 must cancel the release job that is still waiting, the
            // library one.
            compose.onNodeWithText("配信日の朝に通知").performScrollTo().performClick()
        }
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfoById(library.id).get()!!.state)
    }

    companion object {
        private const val NEW = "9784200000058"

        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
