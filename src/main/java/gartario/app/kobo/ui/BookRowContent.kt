/*
 * Draws one tappable book row: a cover thumbnail, a one-line title above a date line, and the
 * price on the right. Tapping anywhere in the row passes the book to onOpen. The date line's
 * wording and its colour both come from book.isUpcoming, so the two always agree.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.SalesDate

@Composable
internal fun RowScope.BookRowContent(
    onOpen: (Book) -> Unit,
    book: Book,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(K.surface)
            .clickable { onOpen(book) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverView(book, 40.dp, cornerRadius = 3.dp)
        Spacer(Modifier.width(12.dp))
        // The weight makes this column take only the width left after the cover, spacer and price,
        // so the price keeps its natural width and the title is what shrinks.
        Column(Modifier.weight(1f)) {
            Text(
                book.displayTitle,
                color = K.text,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // Upcoming books show the release date and the days left until it
            val dateLine: String
            if (book.isUpcoming) {
                dateLine = StringBuilder().apply {
                    append(SalesDate.short(book.salesDateValue))
                    append(" \u914d\u4fe1\u4e88\u5b9a\u30fb\u3042\u3068")
                    // daysUntil may return null, and the row then shows 0 days instead of
                    // appending the word null.
                    append(SalesDate.daysUntil(book.salesDateValue) ?: 0)
                    append("\u65e5")
                }.toString()
            } else {
                dateLine = StringBuilder().apply {
                    append(SalesDate.short(book.salesDateValue))
                    append(" \u914d\u4fe1")
                }.toString()
            }
            Text(
                text = dateLine,
                modifier = Modifier.padding(top = 3.dp),
                color = if (book.isUpcoming) {
                    K.amber
                } else {
                    K.sub
                },
                fontSize = 11.5.sp,
            )
        }
        Text(
            text = book.priceText,
            style = K.displayStyle(19.sp),
        )
    }
}
