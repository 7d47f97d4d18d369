/*
 * Background jobs: the start schedules the periodic check and the worker checks every watch; the
 * legacy (v1) watch list is imported once at start; and Checker.apply's rules for new books.
 */
package gartario.app.kobo

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import gartario.app.kobo.data.ApiBook
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.BookRecord
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.LegacyMigration
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch
import gartario.app.kobo.work.CheckWorker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric with AppRule alone, so every test starts from a copied catalog, a test
 * WorkManager with a synchronous executor and a cleared Repo.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    // No activity and no Compose rule: the startup job waits until the test idles the main looper.
    @get:Rule val rule = AppRule()

    /**
     * Read on each use, so it is the application that AppRule just set up for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<KoboApp>()

    /**
     * Idles the main looper repeatedly rather than once, so work posted during one pass runs on
     * the next; check throws once 10_000_000_000 ns (10 s) pass without app.startup completing.
     */
    private fun start() {
        val end = System.nanoTime() + 10_000_000_000
        while (!app.startup.isCompleted) {
            check(System.nanoTime() < end) { "startup did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Author, title and item numbers of the watches, in their order. */
    private fun watches() = Repo.state.value.watches.sortedBy { it.order }.map { w ->
        assertTrue(w.needsBaseline && w.books.none { it.isUnseen })
        // Lists author and title first, then the record item numbers, so a watch with no title and
        // one book yields three entries, such as "佐藤はる", "", "9784200000010".
        listOf(w.author, w.title) + w.books.map { it.itemNumber }
    }

    @Test
    fun startSchedulesThePeriodicCheckAndTheWorkerChecksEveryWatch() {
        // The periodic check is expected to be unique work named kobo-check, enqueued every 3
        // hours and only with a connected network.
        start()
        val check = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kobo-check").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, check.state)
        assertEquals(TimeUnit.HOURS.toMillis(3), check.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, check.constraints.requiredNetworkType)

        runBlocking { Repo.update { it.copy(watches = listOf(Watch(author = "佐藤はる", order = 0), Watch(author = "鈴木透", order = 1))) } }
        val result = runBlocking { TestListenableWorkerBuilder.from(app, CheckWorker::class.java).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(Repo.state.value.watches.all { it.lastChecked != null && it.books.isNotEmpty() })
    }

    @Test
    fun theV1DatabaseIsImportedOnceAtStart() {
        // The database is created before start() so the startup import finds it; mkdirs is needed
        // because the databases folder may not exist yet in a fresh sandbox.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("app-db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE manage_item (id INTEGER PRIMARY KEY, author TEXT, title TEXT, display_position INTEGER, book_list TEXT)")
            // Row 1 has display_position 1 and the BOOKS list; row 2 has position 0 and a padded
            // author; row 3 has an empty author and title.
            db.execSQL("INSERT INTO manage_item VALUES (1, ?, NULL, 1, ?)", arrayOf<Any>("佐藤はる", BOOKS))
            db.execSQL("INSERT INTO manage_item VALUES (2, ?, ?, 0, NULL)", arrayOf<Any>(" 山田ゆき ", "星の図書館"))
            db.execSQL("INSERT INTO manage_item VALUES (3, ?, ?, 2, NULL)", arrayOf<Any>("", ""))
        }
        start()
        // Expected result: ordered by display_position, author trimmed, the blank row dropped, and
        // only the book with a non-empty itemNumber kept.
        assertEquals(listOf(listOf("山田ゆき", "星の図書館"), listOf("佐藤はる", "", "9784200000010")), watches())

        // Once done, a later start imports nothing, even after the watches were deleted.
        runBlocking {
            Repo.resetAll()
            // runIfNeeded returns 0 here, so the import is remembered as done even though resetAll
            // left no watches.
            assertEquals(0, LegacyMigration.runIfNeeded(app))
        }
        assertTrue(Repo.state.value.watches.isEmpty())
    }

    @Test
    fun theLegacyJsonListIsImportedWhenThereIsNoDatabase() {
        File(app.filesDir, "managelist.dat.json").writeText(
            """[{"author":"鈴木透","title":"","displayPosition":1,"bookList":$BOOKS},{"author":"山田ゆき","displayPosition":0}]""",
        )
        start()
        // The entry with displayPosition 0 comes first, and the missing title becomes an empty
        // string.
        assertEquals(listOf(listOf("山田ゆき", ""), listOf("鈴木透", "", "9784200000010")), watches())
    }

    @Test
    fun applyReportsOnlyRealFindsAndTakesTheBaselineFirst() {
        // The watch already holds book 1, so only book 2 can count as a new find.
        val watch = Watch(author = "佐藤はる", books = listOf(BookRecord(Book("1", title = "旧題"), firstSeen = 1)))
        val fetched = listOf(ApiBook(itemNumber = "1", title = "新題"), ApiBook(itemNumber = "2", title = "二巻"))

        // With markNew, book 1 takes the fetched title and stays seen, while book 2 is reported
        // and unseen.
        val (checked, found) = Checker.apply(watch, fetched, markNew = true)
        assertEquals(listOf("新題", "二巻"), checked.books.map { it.book.title })
        assertEquals(listOf("2" to true), found.map { it.itemNumber to it.isUnseen })
        assertFalse(checked.books.first().isUnseen)

        // When a baseline is still needed, book 2 is still reported but not marked unseen, and the
        // flag is cleared.
        val (baselined, quiet) = Checker.apply(watch.copy(needsBaseline = true), fetched, markNew = true)
        assertEquals(listOf("2" to false), quiet.map { it.itemNumber to it.isUnseen })
        assertFalse(baselined.needsBaseline)

        // With markNew false the single find is reported but never unseen.
        assertFalse(Checker.apply(watch, fetched, markNew = false).second.single().isUnseen)
    }

    companion object {
        /**
         * One real book and one entry with an empty itemNumber, so imports must skip the second.
         */
        private const val BOOKS = """[{"itemNumber":"9784200000010","title":"海辺のカフェ(1)","itemPrice":"550"},{"itemNumber":""}]"""

        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
