/*
 * Renders the reading-shelf strips for book series: a horizontally scrolling row of next-volume
 * cards, and a per-series progress row with a button to mark volumes as bought. NextVolumeSection
 * keeps only the Series.Next entries that carry a book and draws one NextVolumeCard for each. A
 * card chooses among three states (no book, book not yet on sale, book on sale) and styles its
 * frame, cover and footer from that. SeriesReadRow parses the book title with Series.parse,
 * compares the purchased volume from the progress list against the parsed volume, and launches
 * SeriesReadMarker (Repo.markRead) in a composition-scoped coroutine when tapped.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.SalesDate
import gartario.app.kobo.data.Series
import gartario.app.kobo.data.SeriesProgress

/** Horizontally-scrolling “next volume” cards. Returns no visible output when no entry in `all` has a book. */
@Composable
fun NextVolumeSection(
    all: List<Series.Next>,
    onOpen: (Book) -> Unit,
) {
    // Entries without a book are dropped here, so every card this section draws has a book, and
    // the header count counts only these entries.
    val shown = all.filter { it.book != null }
    // An empty list means nothing is drawn, not even the section title.
    if (shown.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle(
            "次の巻",
            "${shown.size}シリーズ",
        )
        LazyRow(
            modifier = Modifier.padding(top = 12.dp),
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NextVolumeItemContent(shown, onOpen)
        }
    }
}

@Composable
fun NextVolumeCard(
    item: Series.Next,
    modifier: Modifier = Modifier,
) {
    val book = item.book
    // This flag is true only when a book exists and isUpcoming is false. It decides between the
    // stronger tint and border and the weaker tint with the plain line border.
    val available = book != null && !book.isUpcoming
    Row(
        modifier = modifier
            .width(290.dp)
            .height(112.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        if (available) K.amber.copy(alpha = 0.22f) else K.amber2.copy(alpha = 0.12f),
                        K.surface,
                    ),
                ),
            )
            .border(1.dp, if (available) K.amber.copy(alpha = 0.55f) else K.line, RoundedCornerShape(16.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cover
        if (book != null) {
            // When a book exists, its cover is drawn with a small shadow whose 3 dp corner shape
            // matches the corner value passed to CoverView.
            CoverView(
                book,
                62.dp,
                Modifier.shadow(8.dp, RoundedCornerShape(3.dp)),
                3.dp,
            )
        } else {
            // With no book, a 62×88 dp placeholder takes the cover's place. The Box stacks the
            // dashed outline and the question-mark icon, centring the icon over the outline.
            Box(
                modifier = Modifier.size(62.dp, 88.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The outline is drawn as a 1 dp stroke with 3 dp corners, using repeating 4 dp
                // dashes separated by 3 dp gaps.
                Canvas(modifier = Modifier.size(62.dp, 88.dp)) {
                    val stroke = K.sub.copy(alpha = 0.6f)
                    drawRoundRect(
                        color = stroke,
                        cornerRadius = CornerRadius(3.dp.toPx()),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                        ),
                    )
                }
                Icon(
                    imageVector = Icons.Filled.QuestionMark,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = K.sub,
                )
            }
        }

        // This gap separates the cover from the text column. The column then takes all remaining
        // width through weight(1f).
        Spacer(Modifier.width(12.dp))

        // Text
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Series names are kept to a single line with an ellipsis so the card keeps its fixed
            // height.
            Text(
                text = item.name,
                color = K.text,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This shows the volume reached so far, formatted by Series.volumeText from
                // item.readVolume, followed by an arrow and the next volume.
                Text(
                    text = Series.volumeText(item.readVolume) + "まで買った",
                    color = K.ticketSub,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(10.dp),
                    tint = K.ticketSub,
                )
                // When the next volume number is unknown (null), a generic label replaces the
                // "next is volume N" text.
                Text(
                    text = item.volume?.let { "次は" + Series.volumeText(it) } ?: "次の巻",
                    color = K.amber,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // The weighted spacer pushes the availability footer to the bottom of the card. This
            // works only because the column fills the card's fixed 112 dp height.
            Spacer(Modifier.weight(1f))

            // Availability
            when {
                // The branch order matters. Checking for null first lets the compiler smart-cast
                // book to non-null in the isUpcoming branch, and the else branch is reached only
                // for a book already on sale.
                book == null -> {
                    Text(
                        text = "次の巻はまだ発表されていません",
                        color = K.sub,
                        fontSize = 11.sp,
                    )
                }
                // For an upcoming book, the footer reads as a countdown: a small label, a large
                // number of days, then the short sales date. The two small texts use 3 dp bottom
                // padding so they line up with the baseline of the large number.
                book.isUpcoming -> {
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = "あと",
                            color = K.sub,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 3.dp),
                        )
                        // If SalesDate.daysUntil returns null, the number displayed is 0.
                        val days = SalesDate.daysUntil(book.salesDateValue)
                        Text(
                            text = (days ?: 0).toString(),
                            fontSize = 24.sp,
                            style = K.displayStyle(24.sp, K.amber),
                            modifier = Modifier.padding(horizontal = 3.dp),
                        )
                        Text(
                            text = "日・" + SalesDate.short(book.salesDateValue) + "配信",
                            color = K.sub,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 3.dp),
                        )
                    }
                }
                else -> {
                    // RoundedCornerShape(50) means 50 percent corners, so the 26 dp tall badge is
                    // drawn as a pill.
                    Row(
                        modifier = Modifier
                            .height(26.dp)
                            .clip(RoundedCornerShape(50))
                            .background(K.amber)
                            .padding(start = 10.dp, end = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // This cart icon and the label after it share the same tint so they
                        // contrast with the filled badge.
                        Icon(
                            imageVector = Icons.Filled.ShoppingCart,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = K.onAmber,
                        )
                        Text(
                            text = "いま買えます",
                            color = K.onAmber,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 5.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Progress strip for one series. Returns no visible output when the title is not volume-parsable. */
@Composable
fun SeriesReadRow(
    book: Book,
    progress: List<SeriesProgress>,
    modifier: Modifier = Modifier,
    onOpen: ((String) -> Unit)? = null,
) {
    // If the title cannot be parsed, the function returns before creating the scope or reading
    // progress, so nothing is drawn.
    val parsed = Series.parse(book.title) ?: return
    // The scope is tied to this composition, so a SeriesReadMarker call still running is cancelled
    // if the row leaves the screen.
    val scope = rememberCoroutineScope()
    // A null result means no progress is recorded for this series.
    val read = Series.readVolume(progress, book)
    // A missing read value counts as 0.0. For example, read 5.0 with a parsed volume of 5 gives
    // owned = true, while read 3.0 with volume 4 gives false.
    val owned = (read ?: 0.0) >= parsed.volume

    // The row stacks the title block and the mark-bought button side by side inside a translucent
    // rounded card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(K.surface.copy(alpha = 0.85f))
            .border(1.dp, K.line, RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take all width the button does not need, so long names
        // wrap or ellipsize instead of pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title — optionally tappable via onOpen callback
            val titleMod = if (onOpen != null) Modifier.clickable(role = Role.Button) { onOpen(Series.key(parsed.name, book.author)) }
                else Modifier
            Row(
                modifier = titleMod,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With fill = false the text takes only the width it needs, up to what is left.
                // This keeps the arrow icon visible and directly after the name while long names
                // ellipsize.
                Text(
                    text = "シリーズ「${parsed.name}」",
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (onOpen != null) K.amber else K.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (onOpen != null) TextDecoration.Underline else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The arrow, amber colour and underline appear together, all tied to whether
                // onOpen is set.
                if (onOpen != null) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = K.amber,
                    )
                }
            }
            // With no recorded progress, a hint about marking volumes replaces the "bought up to"
            // line. It is capped at two lines.
            Text(
                text = if (read != null) Series.volumeText(read) + "まで買った"
                       else "買った巻に印をつけると、まだ買っていない巻が分かります",
                modifier = Modifier.padding(top = 3.dp),
                color = K.sub,
                fontSize = 11.5.sp,
                maxLines = 2,
            )
        }

        // This spacer keeps a 12 dp gap between the text column and the button.
        Spacer(Modifier.width(12.dp))

        // Mark-bought button
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 36.dp)
                .clip(RoundedCornerShape(50))
                .background(if (owned) K.amber else Color.White.copy(alpha = 0.1f))
                .clickable(role = Role.Button) {
                    // Every tap launches SeriesReadMarker (Repo.markRead), whether or not the volume
                    // is already owned. The button label and icon change only through the next
                    // recomposition, driven by new progress.
                    scope.launch(block = SeriesReadMarker(book))
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon switches between filled and outlined versions of the same check glyph to
            // show owned versus not owned.
            Icon(
                imageVector = if (owned) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (owned) K.onAmber else K.text,
            )
            // When not owned, the label offers to record this book's own parsed volume as the
            // point bought up to.
            Text(
                text = if (owned) "購入済み"
                       else Series.volumeText(parsed.volume) + "まで買った",
                modifier = Modifier.padding(start = 5.dp),
                color = if (owned) K.onAmber else K.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
