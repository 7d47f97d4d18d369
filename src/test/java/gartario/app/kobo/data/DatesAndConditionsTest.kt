/* SalesDate parsing and Tokyo-day comparisons, condition keys, and WatchMerger's folding of duplicate watches. */
package gartario.app.kobo.data

import java.time.Instant
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DatesAndConditionsTest {
    /**
     * Reads a Tokyo wall time as an Instant by appending +09:00. For example, 2024-12-22T00:00
     * becomes 2024-12-21T15:00Z.
     */
    private fun jst(s: String): Instant = OffsetDateTime.parse("${s}+09:00").toInstant()
    private fun rec(n: String, firstSeen: Long, unseen: Boolean = false) = BookRecord(Book(n), firstSeen, unseen)

    @Test fun parseReadsDayTenDayPeriodAndMonth() {
        // Each ten-day period maps to its first day: 上旬 to the 1st, 中旬 to the 11th, 下旬 to the
        // 21st. A bare month maps to the 1st. Text around the date, such as 発売日： and 頃, is
        // ignored, and every result is Tokyo midnight.
        mapOf(
            "2024年12月22日" to "2024-12-22", "2024年12月上旬" to "2024-12-01", "2024年12月中旬" to "2024-12-11",
            "2024年12月下旬" to "2024-12-21", "2024年12月" to "2024-12-01", "発売日：2025年 2月5日頃" to "2025-02-05",
        ).forEach { (text, day) -> assertEquals(text, jst("${day}T00:00"), SalesDate.parse(text)) }
        // Month 13, 30 February (2025 is not a leap year) and text with no date all give null.
        listOf("2024年13月", "2025年2月30日", "未定").forEach { assertNull(it, SalesDate.parse(it)) }
    }

    @Test fun dayHelpersFollowTheTokyoCalendarDay() {
        val d = SalesDate.parse("2024年12月22日")
        val eve = jst("2024-12-21T23:59")     // same UTC day as the next one
        val justAfter = jst("2024-12-22T00:01")
        // One minute before the Tokyo day, the date is still upcoming and one day away.
        assertTrue(SalesDate.isUpcoming(d, eve)); assertFalse(SalesDate.isToday(d, eve)); assertEquals(1, SalesDate.daysUntil(d, eve))
        assertFalse(SalesDate.isUpcoming(d, justAfter)); assertTrue(SalesDate.isToday(d, justAfter)); assertEquals(0, SalesDate.daysUntil(d, justAfter))
        assertTrue(SalesDate.isToday(d, jst("2024-12-22T23:59")))
        assertEquals(-1, SalesDate.daysUntil(d, jst("2024-12-23T09:00")))
        assertFalse(SalesDate.isUpcoming(null)); assertNull(SalesDate.daysUntil(null))
        // justAfter plus 1740 s is 00:30 on the 22nd in Tokyo, and morningOf moves it to 08:00 of
        // that same Tokyo day.
        assertEquals(jst("2024-12-22T08:00"), SalesDate.morningOf(justAfter.plusSeconds(1740)))
    }

    @Test fun conditionKeysIgnoreWidthCaseAndSpacesButKeepFields() {
        // Leading and trailing spaces, the full-width space inside the name and a blank title all
        // give the same key.
        assertEquals(Conditions.key("山田ゆき", ""), Conditions.key(" 山田　ゆき ", " "))
        assertEquals(Conditions.key("neonblue", "neon"), Conditions.key("Neon Blue", "ＮＥＯＮ"))
        // The same text as author or as title yields different keys.
        assertNotEquals(Conditions.key("山田ゆき", ""), Conditions.key("", "山田ゆき"))
    }

    @Test fun mergeJoinsBooksAndKeepsTheSurvivorsFields() {
        val keep = Watch(author = "山田ゆき", order = 3, lastChecked = 100, books = listOf(rec("1", 50), rec("2", 10)))
        val dup = Watch(author = "山田 ゆき", order = 1, lastChecked = 200, needsBaseline = true,
            books = listOf(rec("1", 20, true), rec("3", 30), rec("3", 40, true)))
        // Merging dup into keep takes the lower order (1), the later lastChecked (200) and
        // needsBaseline if either is set. Books are joined by itemNumber: "1" keeps the earlier
        // firstSeen 20 with unseen set, and dup's two "3" records fold to firstSeen 30, unseen.
        // Author and id stay keep's.
        assertEquals(keep.copy(order = 1, lastChecked = 200, needsBaseline = true,
            books = listOf(rec("1", 20, true), rec("2", 10), rec("3", 30, true))), WatchMerger.merge(dup, keep))
        // Merging a watch with itself returns that same instance.
        assertSame(keep, WatchMerger.merge(keep, keep))
    }

    @Test fun mergeDuplicatesKeepsLowestOrderThenOldest() {
        val late = Watch(author = "山田ゆき", order = 2, books = listOf(rec("a", 1)))
        val newer = Watch(author = "ヤマダ", order = 1, createdAt = 5, books = listOf(rec("b", 1)))
        val older = Watch(author = "ヤマダ ", order = 1, createdAt = 1)
        val other = Watch(author = "山田 ゆき", order = 0, books = listOf(rec("c", 1)))
        // Space-insensitive keys form two groups. late with other goes to other (order 0), whose
        // books come first. newer with older is tied on order 1 and goes to the older createdAt.
        // Two watches are removed.
        val (merged, n) = WatchMerger.mergeDuplicates(listOf(late, newer, older, other))
        assertEquals(2, n)
        assertEquals(listOf(other.id to listOf("c", "a"), older.id to listOf("b")),
            merged.map { w -> w.id to w.books.map { it.itemNumber } })
    }
}
