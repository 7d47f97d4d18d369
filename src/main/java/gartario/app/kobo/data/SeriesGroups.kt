/*
 * Builds series groups from a flat book list, pairing each parsed title with the per-series marks
 * and hidden flags kept in SeriesProgress rows. groups gathers books into buckets keyed by
 * Series.key, keeps one book per volume number, and drops series that are hidden or too thin. The
 * ranking reads each Group's derived unbought and upcoming lists. The progress helpers never
 * change their input: each returns a new list that the caller has to store, and each uses the key
 * to find the row.
 */
package gartario.app.kobo.data

import java.time.Instant

/**
 * Groups [Book]s into series and works out, per series, which volumes you have, which
 * you're missing, and whether you've read that far.
 *
 * Series detection is title-based using [Series]. The manual read/owned volume lives in
 * [SeriesProgress]; "read" and "owned" are the same number — see [SeriesProgress].
 */
object SeriesGroups {

    /** One series: its volumes and how far you've got in it. */
    data class Group(
        val key: String,
        val name: String,
        val author: String,
        /** One entry per volume number, newest first. */
        val volumes: List<Volume>,
        /** The volume marked in [SeriesProgress]; null when there is no mark. */
        val owned: Double?,
    ) {
        /** Newest known volume first — the list's primary display. */
        val latest: Volume? get() = volumes.firstOrNull()

        /** Volumes above [owned] — the buy list. Pre-announced entries are excluded
         *  (they surface as [upcoming]). Empty when there is no mark. */
        val unbought: List<Volume>
            get() = owned?.let { o -> volumes.filter { it.number > o && !it.book.isUpcoming } }
                ?: emptyList()

        /** Pre-announced volumes. Kept separate from [unbought] so they don't count as a buy. */
        val upcoming: List<Volume> get() = volumes.filter { it.book.isUpcoming }
        /**
         * Price total of the buy list; 0 when there is no mark, because unbought is then empty.
         */
        val unboughtTotal: Int get() = unbought.sumOf { it.book.price }

        /** Owning (or having read) this volume means this number is at or below [owned]. */
        fun isOwned(v: Volume) = (owned ?: 0.0) >= v.number
        /**
         * fresh holds item numbers, matched against Volume.id.
         */
        fun hasNew(fresh: Set<String>) = volumes.any { it.id in fresh }
        fun newCount(fresh: Set<String>) = volumes.count { it.id in fresh }
    }

    /**
     * One series volume. The number is the real, possibly fractional volume (2.5, 5.5).
     */
    data class Volume(val number: Double, val book: Book) {
        /**
         * The book's item number, the same identity used for deduplication and for fresh sets.
         */
        val id get() = book.itemNumber
    }

    /**
     * Without includeAll, hidden series and unmarked single-volume series are left out; the result
     * is already ranked and sorted.
     */
    fun groups(books: List<Book>, progress: List<SeriesProgress>, includeAll: Boolean = false): List<Group> {
        // parse each title to (series, volume, isVariant); keep one per volume, preferring
        // a real entry over a special/bundle so auto-detection never picks the variant
        data class Bucket(val name: String, val author: String, val vols: LinkedHashMap<Double, Pair<Book, Boolean>> = linkedMapOf())
        val buckets = linkedMapOf<String, Bucket>()
        // distinctBy keeps the first book seen for each item number.
        val distinctBooks = books.distinctBy { it.itemNumber } // dedup by item number
        for (b in distinctBooks) {
            // Books whose titles do not parse are skipped and never appear in any group.
            val p = Series.parse(b.title) ?: continue
            val key = Series.key(p.name, b.author)
            val bucket = buckets.getOrPut(key) { Bucket(p.name, b.author) }
            val prev = bucket.vols[p.volume]
            // A stored variant is always replaced, and a non-variant always wins. A stored real
            // entry is kept only against a variant, so two real books for volume 4 leave the later
            // one.
            if (prev == null || prev.second || !p.variant) {
                bucket.vols[p.volume] = b to p.variant
            }
        }

        // putIfAbsent lets the first mark row win when several share a key; the mark value comes
        // from readVolume.
        val mark = buildMap {
            for (p in progress) if (p.isMark) putIfAbsent(p.key, p.readVolume)
        }
        val hidden = progress.filter { it.hidden }.map { it.key }.toSet()
        val out = mutableListOf<Group>()
        for ((key, b) in buckets) {
            // a series is shown if it has 2+ volumes or a mark, unless it is hidden;
            // includeAll shows every series
            if (!includeAll && (key in hidden || (b.vols.size < 2 && mark[key] == null))) continue
            // vols is keyed by volume number, so each number appears once; sorting in descending
            // order makes latest the highest number.
            val volumes = b.vols.map { (number, entry) -> Volume(number, entry.first) }.sortedByDescending { it.number }
            out += Group(key, b.name, b.author, volumes, mark[key])
        }
        // Order by rank: something to buy first, then marked with upcoming volumes, then
        // marked, then unmarked. Within a rank, the series whose newest volume came out
        // most recently comes first.
        return out.sortedWith(
            compareBy<Group> { rank(it) }
                .thenByDescending { it.latest?.book?.salesDateValue ?: Instant.MIN },
        )
    }

    /**
     * With a mark of 3 and volumes 5, 4 and 3, unbought is [5, 4], giving rank 0. With a mark of 5
     * and only an upcoming 6, unbought is empty, giving rank 1. Upcoming volumes do not lift an
     * unmarked series above 3.
     */
    fun rank(g: Group): Int = when {
        g.unbought.isNotEmpty() -> 0
        g.owned != null && g.upcoming.isNotEmpty() -> 1
        g.owned != null -> 2
        else -> 3
    }

    /**
     * The shown series, with those holding a volume in [fresh] moved to the top; the
     * order within each part is kept.
     */
    fun ordered(books: List<Book>, progress: List<SeriesProgress>, fresh: Set<String>): List<Group> {
        // Uses the default includeAll of false, so hidden series never show here.
        val groups = groups(books, progress)
        // Both filters keep the ranked order, so fresh series stay sorted among themselves, and so
        // do the rest.
        return groups.filter { it.hasNew(fresh) } + groups.filterNot { it.hasNew(fresh) }
    }

    /**
     * Set [volume] as the owned/read volume for [key]/[name]; 0 or less clears the mark.
     * An existing row is overwritten and stamped with [now]; clearing drops the row,
     * except a hidden one, which stays at 0. Without a row a positive number creates
     * one, clearing it does not.
     */
    fun setOwned(
        progress: List<SeriesProgress>, key: String, name: String, volume: Double,
        now: Long = System.currentTimeMillis(),
    ): List<SeriesProgress> {
        // Only used to choose the branch; the copy branches below rewrite every row that has this
        // key.
        val row = progress.firstOrNull { it.key == key }
        return when {
            // Checked before the plain clear: dropping a hidden row would bring the series back,
            // so its volume is set to 0 and its hidden flag stays.
            row != null && volume <= 0.0 && row.hidden ->
                progress.map { if (it.key == key) it.copy(readVolume = 0.0, updatedAt = now) else it }
            // Clearing a visible row removes it entirely rather than storing 0.
            row != null && volume <= 0.0 -> progress.filterNot { it.key == key }
            row != null -> progress.map { if (it.key == key) it.copy(readVolume = volume, updatedAt = now) else it }
            // A new row is appended unhidden; a zero or negative volume with no existing row
            // returns the list unchanged.
            volume > 0.0 -> progress + SeriesProgress(key, name, volume, now)
            else -> progress
        }
    }

    /** Stop showing [key]: flag its row hidden, or add a hidden row at 0 when it has none. */
    fun hide(
        progress: List<SeriesProgress>, key: String, name: String,
        now: Long = System.currentTimeMillis(),
    ): List<SeriesProgress> =
        if (progress.any { it.key == key }) progress.map { if (it.key == key) it.copy(updatedAt = now, hidden = true) else it }
        else progress + SeriesProgress(key, name, 0.0, now, hidden = true)

    /**
     * Bring back every hidden series: a hidden row without a mark is dropped, a hidden
     * row with a mark keeps its number and loses the flag.
     */
    fun unhideAll(progress: List<SeriesProgress>): List<SeriesProgress> =
        progress.filterNot { it.hidden && !it.isMark }
            .map { if (it.hidden) it.copy(hidden = false) else it }

    /**
     * The number a series-widget tap should write for [v]: when exactly this volume is
     * marked, step back to the next lower volume (or 0), jump to it otherwise.
     */
    fun toggleTarget(g: Group, v: Volume): Double =
        if (g.owned == v.number) g.volumes.firstOrNull { it.number < v.number }?.number ?: 0.0
        else v.number
}
