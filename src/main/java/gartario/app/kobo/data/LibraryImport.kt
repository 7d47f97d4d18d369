/*
 * Plans and applies an import from the purchased-library page. plan reduces parsed entries to
 * purchase counts per author and the highest volume per series, measured against the current
 * watches and progress. apply then turns the chosen authors and marks into baseline-pending watches and
 * series progress. apply rechecks everything against the AppData it is given, so a stale plan adds
 * no duplicates.
 */
package gartario.app.kobo.data

import java.net.URI
import java.net.URLEncoder

/**
 * パンゲア: 楽天の購入ライブラリ取り込み。
 * パースは LibraryParser、取り込み対象かの判断は LibraryRules が担う。
 */
object LibraryImport {
    /** WebView で開く購入ライブラリ。 */
    const val LIBRARY_URL = "https://books.rakuten.co.jp/e-book/kobo/library/"

    /** 購入ライブラリをアフィリエイトリンク経由で開く URL。 */
    fun startUrl(): String =
        URLEncoder.encode(LIBRARY_URL, "UTF-8").let {
            "https://hb.afl.rakuten.co.jp/hgc/${RakutenClient.AFFILIATE_ID}/?pc=$it&m=$it"
        }

    /** 取り込み対象の URL かどうか。 */
    fun isLibraryPage(url: String): Boolean {
        // A malformed URL makes URI throw, and that becomes false instead of an exception.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        // Only https on exactly this host with the library path prefix counts, so http or a
        // subdomain is rejected.
        return uri.scheme == "https" &&
            uri.host == "books.rakuten.co.jp" &&
            uri.path.orEmpty().startsWith("/e-book/kobo/library")
    }

    /** 取り込み結果（取り消しのために何を足したかを残す）。 */
    data class Result(val addedIds: List<String>, val marked: Int)

    /** 取り込みの計画：どの作者を登録候補にするか、何巻の既読を立てるか、何件除外したか。 */
    fun plan(
        entries: List<LibraryEntry>,
        watches: List<Watch>,
        progress: List<SeriesProgress>,
        now: Long = System.currentTimeMillis(),
    ): ImportPlan {
        val registered = watches.map { it.conditionKey }.toSet()
        val counts = LinkedHashMap<String, Pair<String, Int>>()   // key → 表示名, 冊数
        val top = LinkedHashMap<String, Pair<String, Double>>()   // シリーズkey → 表示名, 最大巻
        var skipped = 0
        val seen = HashSet<String>()

        for (entry in entries) {
            // Entries are deduplicated by link, or by title plus joined authors when the link is
            // empty, with a separator between the two.
            val entryKey = entry.link.ifEmpty { entry.title + "\u0001" + entry.authors.joinToString() }
            if (!seen.add(entryKey)) continue          // 同じ本が二重に拾われた分は数えない
            // Skipped entries still stay in seen, so the total passed on counts every unique
            // entry.
            if (LibraryRules.skipReason(entry) != null) { skipped++; continue }
            val authors = LibraryRules.authorsOf(entry)
            for (a in authors) {
                val key = Conditions.key(a, "")
                val cur = counts[key]
                // Keeps the first-seen display name for the key and adds one, e.g. two books by
                // one author give count 2.
                counts[key] = (cur?.first ?: a) to (cur?.second ?: 0) + 1
            }
            val parsed = Series.parse(entry.title) ?: continue
            // A series is keyed by its name together with the entry's first author.
            val skey = Series.key(parsed.name, authors.first())
            val cur = top[skey]
            // Keeps the highest volume, e.g. volumes 3, 7, 5 leave 7.
            if (cur == null || parsed.volume > cur.second) {
                top[skey] = parsed.name to parsed.volume
            }
        }

        /**
         * Unregistered authors come first (false sorts before true), then higher counts, then by
         * name.
         */
        val candidates = counts.map { (key, v) ->
            ImportPlan.Candidate(v.first, v.second, key in registered)
        }.sortedWith(compareBy<ImportPlan.Candidate> { it.registered }
            .thenByDescending { it.count }
            .thenBy { it.name })

        val progMap = progress.associate { it.key to it.readVolume }
        val marks = top.mapNotNull { (skey, v) ->
            val already = progMap[skey]
            // A series already read up to the top volume gives no mark, e.g. read 7 with top 7 is
            // dropped, while read 6 with top 7 marks 7.
            if (already != null && already >= v.second) null
            else SeriesProgress(skey, v.first, v.second, now)
        }
        return ImportPlan(candidates, marks, seen.size, skipped)
    }

    /** 取り込み：未登録の作者を登録し、シリーズの既読を立てる（既読が進んでいるシリーズは進めない）。 */
    fun apply(
        data: AppData,
        authors: List<String>,
        marks: List<SeriesProgress>,
        now: Long = System.currentTimeMillis(),
    ): Pair<AppData, Result> {
        val existing = data.watches.map { it.conditionKey }.toMutableSet()
        // New watches follow the current largest order, starting at 0 when there are none.
        var nextOrder = (data.watches.maxOfOrNull { it.order } ?: -1) + 1
        val added = mutableListOf<Watch>()
        for (a in authors) {
            val name = a.trim()
            if (name.isEmpty()) continue
            // add returns false for a key already present, so both existing watches and repeated
            // names are skipped.
            if (!existing.add(Conditions.key(name, ""))) continue
            // 取り込みで足した登録は初回チェックを基準取りにする。
            added += Watch(author = name, order = nextOrder, createdAt = now + added.size, needsBaseline = true)
            // createdAt adds the count so far to now, giving each new watch a distinct, increasing
            // time in import order.
            nextOrder++
        }
        var progress = data.progress
        var marked = 0
        for (m in marks) {
            val have = progress.firstOrNull { it.key == m.key }?.readVolume
            // progress is threaded through, so a later mark for the same key sees the earlier one.
            if (have == null || !(have >= m.readVolume)) {
                // 既読は setOwned で立てる。
                progress = SeriesGroups.setOwned(progress, m.key, m.name, m.readVolume, now)
                marked++
            }
        }
        val updated = data.copy(watches = data.watches + added, progress = progress)
        return updated to Result(added.map { it.id }, marked)
    }
}
