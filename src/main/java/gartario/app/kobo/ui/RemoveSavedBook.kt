/*
 * Deletes a saved book from the repository by its item number.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Repo

internal suspend fun removeSavedBook(book: Book) {
    Repo.removeSaved(book.itemNumber)
}
