/*
 * Lays out one book entry in Compose: a rounded, bordered Box holds a Row of cover, text column
 * and price, with an optional badge drawn over it. The text column builds a one-line sales summary
 * from the book's sales date through SalesDate helpers, picking upcoming, released-today or
 * earlier wording. Callers can tint the border with dim, add the badge with thumbMore, or swap the
 * price for their own composable.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.SalesDate

// Draws one book as a bordered row with its cover, title, author and sales line,
// price (or a custom trailing slot), and an optional new-book badge.
@Composable
fun BookRow(
    book: Book,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    thumbMore: Boolean = false,
    priceOverride: (@Composable () -> Unit)? = null
) {
    // One shape is shared by clip and border so the background and outline follow the same 16dp
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // A Box rather than a bare Row lets the badge at the end be stacked over the row's content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(K.surface)
            .border(1.dp, if (dim) K.amber.copy(alpha = 0.35f) else K.line, shape)
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The shadow uses a 3dp rounded shape to match the cover's own 3dp corner.
            CoverView(
                book = book,
                width = 46.dp,
                modifier = Modifier.shadow(5.dp, RoundedCornerShape(3.dp)),
                corner = 3.dp
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives the text column all width left after the cover and price, so long
            // titles and meta lines ellipsize instead of pushing the price off the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    book.displayTitle,
                    color = K.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                val dateLabel = SalesDate.short(book.salesDateValue)
                // Upcoming is checked before released-today, so a book flagged as both gets the
                // countdown wording.
                val meta = if (book.isUpcoming) {
                    // A null day count falls back to 0, so the line then reads あと0日.
                    val days = SalesDate.daysUntil(book.salesDateValue) ?: 0
                    "${book.author}・$dateLabel 配信予定・あと${days}日"
                } else if (book.isReleasedToday) {
                    "${book.author}・本日配信"
                } else {
                    "${book.author}・$dateLabel 配信"
                }
                Text(
                    meta,
                    color = if (book.isUpcoming) K.amber else K.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(4.dp))
            // When an override is given it fully replaces the price text.
            if (priceOverride != null) {
                priceOverride()
            } else {
                Text(book.priceText, style = K.displayStyle(19.sp, Color(0xFFDADAE2)))
            }
        }
        // Drawn after the Row inside the Box, so the badge sits on top of the row at the Box's
        // top-start corner.
        if (thumbMore) {
            NewBadge("新刊", modifier = Modifier.padding(6.dp))
        }
    }
}
