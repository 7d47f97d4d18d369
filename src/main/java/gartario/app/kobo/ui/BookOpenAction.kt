/*
 * Zero-argument callable that passes its stored book to onOpen.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Book

internal class BookOpenAction(
    private val onOpen: (Book) -> Unit,
    private val book: Book
) : () -> Unit {
    override fun invoke() {
        onOpen(book)
    }
}
