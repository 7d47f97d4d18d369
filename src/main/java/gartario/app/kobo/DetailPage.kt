/*
 * Being sealed, a when over DetailPage must handle Author, SeriesPage and BookPage, each holding
 * its lookup value.
 */
package gartario.app.kobo

import gartario.app.kobo.data.Book

/** Detail pages: an author, a series or a single book. */
sealed class DetailPage {
    data class Author(val name: String) : DetailPage()
    data class SeriesPage(val key: String) : DetailPage()
    data class BookPage(val book: Book) : DetailPage()
}
