/*
 * Serializable Book wrapper adding a first-seen epoch-millisecond timestamp and an unseen flag;
 * itemNumber delegates to book.
 */
package gartario.app.kobo.data

import kotlinx.serialization.Serializable

@Serializable
data class BookRecord(
    val book: Book,
    val firstSeen: Long = System.currentTimeMillis(),
    val isUnseen: Boolean = false,
) {
    val itemNumber: String get() = book.itemNumber
}
