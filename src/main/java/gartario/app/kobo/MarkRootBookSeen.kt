package gartario.app.kobo

import kotlinx.coroutines.CoroutineScope

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Repo

// Coroutine body that marks a book opened from the root screens as seen.
internal fun markRootBookSeen(b: Book): suspend CoroutineScope.() -> Unit = {
    Repo.markSeen(b.itemNumber)
}
