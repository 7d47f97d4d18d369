/*
 * Maps a list index to its item's content type; the index must be within items.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Book

private class BookItemContentType(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
