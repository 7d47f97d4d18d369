/*
 * Holds one watched search condition together with the book records collected for it and the
 * status of its last check, and derives display views of those records. The label and key depend
 * only on which of author and title are blank. The sorted, upcoming and released lists are rebuilt
 * from books on every access.
 */
package gartario.app.kobo.data

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A unit of interest to watch: an author, a title (work), or both.
 */
@Serializable
data class Watch(
    val id: String = UUID.randomUUID().toString(),
    val author: String = "",
    val title: String = "",
    val order: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val lastChecked: Long? = null,
    val lastError: String? = null,
    val books: List<BookRecord> = emptyList(),
    /** Whether the next check should be treated as a baseline pass. */
    val needsBaseline: Boolean = false,
) {
    val displayName: String
        get() = when {
            // The author check comes first, so a watch with both fields blank yields the title.
            author.isEmpty() -> title
            title.isEmpty() -> author
            else -> "$author「$title」"
        }

    val kindLabel: String
        get() = when {
            // A watch with both fields blank falls through to the combined label.
            author.isNotEmpty() && title.isEmpty() -> "作者"
            author.isEmpty() && title.isNotEmpty() -> "タイトル"
            else -> "作者＋タイトル"
        }

    /** Key identifying this condition. */
    val conditionKey: String
        get() = Conditions.key(author, title)

    /** Newest sales date first (books without a date sink to the bottom, newest first seen first). */
    val sortedBooks: List<BookRecord>
        get() = books.sortedWith(Comparator { a, b ->
            val sa = a.book.salesDateValue
            val sb = b.book.salesDateValue
            when {
                // Operands are swapped so later dates come first: a later date sorts above an
                // earlier one.
                sa != null && sb != null -> sb.compareTo(sa)
                // Dated records always precede undated ones. Undated records are ordered by
                // firstSeen, newest first.
                sa != null -> -1
                sb != null -> 1
                else -> b.firstSeen.compareTo(a.firstSeen)
            }
        })

    /**
     * Counts unseen records across all books, both upcoming and released.
     */
    val newCount: Int get() = books.count { it.isUnseen }

    /** Upcoming books, earliest sales date first (undated ones last). */
    val upcoming: List<BookRecord>
        get() = books.filter { it.book.isUpcoming }
            .sortedBy { it.book.salesDateValue ?: Instant.MAX }

    /**
     * Keeps the newest-first order of sortedBooks. Upcoming records use Instant.MAX as their
     * missing date instead.
     */
    val released: List<BookRecord> get() = sortedBooks.filter { !it.book.isUpcoming }
}
