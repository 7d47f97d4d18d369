/*
 * Renders one book of an indexed lazy list as a 92 dp column of cover, two-line title and sales
 * date, revealed with a slide-and-fade. The enclosing ColumnScope is held so AnimatedVisibility
 * can be called in that scope, and the reveal is delayed by the item's index so cells appear in
 * sequence.
 */
package gartario.app.kobo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.SalesDate

class IndexedBookItem(
    private val items: List<Book>,
    private val thisColumn: ColumnScope,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int)
    {
        val b = items[index]
        // Keyed on itemNumber, so when the slot gets a different book the flag starts false again
        // and the reveal replays.
        val shown = remember(b.itemNumber) { mutableStateOf(false) }
        // Staggered reveal: each item appears 50 ms after the previous one
        LaunchedEffect(b.itemNumber) { delay(index * 50L); shown.value = true }
        // The slide starts a quarter of the content height down, e.g. 40 px for a 160 px cell.
        thisColumn.AnimatedVisibility(visible = shown.value,
            enter = slideInVertically(initialOffsetY = { it / 4 }) + fadeIn()) {
            Column(Modifier.width(92.dp)) {
                CoverView(b, 92.dp, Modifier.shadow(8.dp, RoundedCornerShape(4.dp)), 4.dp)
                Text(b.displayTitle, Modifier.padding(top = 6.dp),
                    color = K.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Upcoming books are labelled 配信予定 in amber, released ones 配信 in the sub colour.
                Text(
                    if (b.isUpcoming) "${SalesDate.short(b.salesDateValue)} 配信予定" else "${SalesDate.short(b.salesDateValue)} 配信",
                    Modifier.padding(top = 4.dp),
                    color = if (b.isUpcoming) K.amber else K.sub, fontSize = 10.5.sp)
            }
        }
    }
}
