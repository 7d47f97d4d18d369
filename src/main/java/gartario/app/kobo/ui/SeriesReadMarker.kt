/*
 * Wraps marking one book as read in a suspend block that coroutine launch calls can take.
 */
package gartario.app.kobo.ui

import kotlinx.coroutines.CoroutineScope
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Repo

internal class SeriesReadMarker(private val book: Book) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Repo.markRead(book)
    }
}
