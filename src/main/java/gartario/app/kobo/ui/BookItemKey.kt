/*
 * Maps a list index to a key by applying key to that item.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Book

internal class BookItemKey(
    private val key: (Book) -> Any,
    private val items: List<Book>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
