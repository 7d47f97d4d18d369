/*
 * Serializable app state of watches, saved books and series progress; derived views dedupe watched
 * books by itemNumber, and lookups search watches before saved entries.
 */
package gartario.app.kobo.data

import kotlinx.serialization.Serializable

/** アプリデータ */
@Serializable
data class AppData(
    val watches: List<Watch> = emptyList(),
    val saved: List<SavedBook> = emptyList(),
    val progress: List<SeriesProgress> = emptyList(),
) {
    /** 監視の書籍を順番通りに重複なく列挙する */
    val uniqueRecords: List<BookRecord> get() {
        // HashSet.add returns false on repeats, so only the first record per itemNumber survives,
        // taken from the lowest-order watch.
        val set = HashSet<String>()
        return watches.sortedBy { it.order }
            .flatMap { it.books }
            .filter { set.add(it.itemNumber) }
    }

    /** 未読の書籍数（重複なし） */
    val unseenCount: Int get() {
        val all = watches.flatMap { it.books }
        // Distinct ids, so a book unseen in two watches counts once.
        val ids = all.filter { it.isUnseen }.map { it.itemNumber }.toSet()
        return ids.size
    }

    // 書籍を探す
    fun findBook(itemNumber: String): Book? {
        watches.forEach { watch ->
            watch.books.firstOrNull { it.itemNumber == itemNumber }?.book?.let { return it }
        }
        saved.firstOrNull { it.book.itemNumber == itemNumber }?.let { return it.book }
        return null
    }

    fun isSaved(itemNumber: String): Boolean = saved.any { it.book.itemNumber == itemNumber }
}
