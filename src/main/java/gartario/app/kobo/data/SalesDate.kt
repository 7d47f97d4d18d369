/*
 * Turns Japanese year-month sale-date text into Tokyo-midnight instants, then compares or formats
 * them against the current day. parse does the matching, and parseCached memoizes it in a shared
 * concurrent map. The day helpers convert both instants to Tokyo calendar dates before comparing,
 * so the time of day never matters.
 */
package gartario.app.kobo.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/// Parses Japanese sale-date text ("2024年12月22日", "2024年12月上旬/中旬/下旬", "2024年12月")
/// into an `Instant` at the start of that day in Tokyo time.
object SalesDate {
    val zone: ZoneId = ZoneId.of("Asia/Tokyo")
    /**
     * Used with find, not a full match, so surrounding text is allowed; group 3 holds a day
     * number, group 4 a ten-day period, and both are empty for month-only text.
     */
    private val re = Regex("""(\d{4})年\s*(\d{1,2})月(?:\s*(\d{1,2})日|\s*(上旬|中旬|下旬))?""")
    private val cache = ConcurrentHashMap<String, Any>()
    private val shortFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d(E)", Locale.JAPAN)
    private val fullFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/M/d(E)", Locale.JAPAN)

    fun parse(s: String): Instant? {
        val m = re.find(s) ?: return null
        val (y, mo, ds, part) = m.destructured
        val year = y.toIntOrNull() ?: return null
        val month = mo.toIntOrNull() ?: return null
        // Example: 2024年12月下旬 has no day, so part picks 21, which yields 21 December 00:00 Tokyo
        // time.
        val day = if (ds.isNotEmpty()) ds.toIntOrNull() ?: 1
                  else when (part) {
                      "中旬" -> 11
                      "下旬" -> 21
                      else -> 1     // 上旬 or month only → start of month
                  }
        // Out-of-range values such as month 13 or 30 February make LocalDate.of throw, and the
        // function returns null.
        return try {
            LocalDate.of(year, month, day).atStartOfDay(zone).toInstant()
        } catch (_: Exception) {
            null
        }
    }

    /// Memoized parse; failed parses are cached as `None`.
    fun parseCached(s: String): Instant? {
        if (s.isEmpty()) return null
        // ConcurrentHashMap rejects null values, so failures are stored as None; putIfAbsent keeps
        // the first racing result, so concurrent callers share one entry.
        val v = cache[s] ?: (parse(s) ?: None).let { cache.putIfAbsent(s, it) ?: it }
        return v as? Instant
    }

    private object None

    private fun startOfDay(now: Instant): ZonedDateTime =
        now.atZone(zone).toLocalDate().atStartOfDay(zone)

    fun isUpcoming(d: Instant?, now: Instant = Instant.now()): Boolean {
        if (d == null) return false
        // Compare whole days: event is upcoming if it lands after today's end.
        val endOfToday = startOfDay(now).toInstant().plusSeconds(86_399)
        return d.isAfter(endOfToday)
    }

    fun isToday(d: Instant?, now: Instant = Instant.now()): Boolean {
        if (d == null) return false
        val date = d.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        return date == today
    }

    fun daysUntil(d: Instant?, now: Instant = Instant.now()): Int? {
        if (d == null) return null
        val today = now.atZone(zone).toLocalDate()
        val target = d.atZone(zone).toLocalDate()
        // Signed day count: a target two dates ahead gives 2, and yesterday gives -1.
        return java.time.temporal.ChronoUnit.DAYS.between(today, target).toInt()
    }

    fun short(d: Instant?): String = d?.atZone(zone)?.format(shortFmt) ?: ""

    fun full(d: Instant?): String = d?.atZone(zone)?.format(fullFmt) ?: ""

    /// 08:00 local on the same calendar day as `d`.
    fun morningOf(d: Instant): Instant =
        d.atZone(zone).toLocalDate().atTime(8, 0).atZone(zone).toInstant()
}
