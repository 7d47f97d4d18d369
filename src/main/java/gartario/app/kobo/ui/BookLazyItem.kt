/*
 * Draws the book at an index as a TicketView, tagged with a reveal key built from its item number
 * and clickable to open it.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import gartario.app.kobo.data.Book

internal class BookLazyItem(
    private val items: List<Book>,
    private val onOpen: (Book) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(
        index: Int
    ) {
        val book = items[index]
        val modifier = Modifier.revealKey("book:${book.itemNumber}")
        // Remembered on onOpen and book, so recompositions reuse one click lambda.
        val onClick = remember(
            onOpen,
            book
        ) { BookOpenAction(onOpen, book) }
        TicketView(
            book = book,
            modifier = modifier.clickable(onClick = onClick)
        )
    }
}
