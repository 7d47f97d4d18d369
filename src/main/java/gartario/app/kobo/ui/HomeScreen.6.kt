/*
 * Builds the featured-book card: a badge label chosen from the book's release state and the isNew
 * flag, an amber glow under a tilting, shadowed cover that opens details on tap, then the title,
 * author and publisher, the price, an optional store button and a save toggle. One infinite
 * transition produces a pulse value that, with the screen density, drives the cover's graphics
 * layer on every frame. Open and browse actions go to the caller's callbacks, while the save
 * toggle runs in a coroutine scope owned by this composition.
 */
package gartario.app.kobo.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.app.kobo.data.Book

// Featured book card: a pulsing badge, a blurred glow under the tilting cover, the title and
// authors, and a row with the price and the buttons to browse and to save the book.
// heroCardTilt and heroCardSaveToggle are declared elsewhere in this file.
@Composable
fun HeroCard(
    book: Book,
    isNew: Boolean,
    isSaved: Boolean,
    onOpen: () -> Unit,
    onBrowse: () -> Unit,
) {
    // Coroutines launched from this scope by the save toggle are cancelled when the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    val infinite = rememberInfiniteTransition("float")
    // The value runs from 0 to 1 over 3000 ms and then back, so one full pulse cycle takes 6000
    // ms.
    val pulse = infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3000), RepeatMode.Reverse),
        label = "f",
    )
    // This is the raw pixels-per-dp factor as a Float, read during composition and captured by the
    // graphics-layer block.
    val density = LocalDensity.current.density
    // Branch order matters: a book released today with isNew true matches the first case and shows
    // the combined label. The upcoming label applies only when the book is not released today. The
    // last label is the fallback when nothing else matches.
    val badge = when {
        book.isReleasedToday() && isNew -> "本日配信・新しく見つかりました"
        book.isReleasedToday() -> "本日配信"
        book.isUpcoming() -> "配信日が決まりました"
        isNew -> "新しく見つかりました"
        else -> "最新刊"
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PulseBadge(badge)
        // 表紙の下に敷くぼかしたグロウ
        Box(
            Modifier.padding(vertical = 18.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The glow is 210 by 28 dp and pushed 232 dp down so it sits under the cover; the
            // offset moves where it draws without changing the Box's measured size.
            Canvas(
                Modifier.size(width = 210.dp, height = 28.dp).offset(y = 232.dp).blur(6.dp)
            ) {
                // The radius is half the width, so on a 210 dp canvas the amber fades from alpha
                // 0.5 at the centre to transparent 105 dp out, at the left and right edges.
                drawOval(
                    Brush.radialGradient(
                        listOf(K.amber2.copy(alpha = 0.5f), Color.Transparent),
                        center = Offset(size.width / 2f, size.height / 2f),
                        radius = size.width / 2f,
                    ),
                    size = Size(size.width, size.height),
                )
            }
            // The tilt and graphics-layer transforms are applied before the shadow, so the shadow
            // follows the tilted cover. The semantics label gives the whole tappable cover one
            // description built from the title.
            Box(
                Modifier
                    .deviceTilt(22f)
                    .graphicsLayer { heroCardTilt(density, pulse, this) }
                    .shadow(30.dp, RoundedCornerShape(5.dp), ambientColor = Color.Black, spotColor = Color.Black)
                    .clickable(onClick = onOpen)
                    .semantics { contentDescription = "${book.displayTitle}の詳しい情報" },
            ) {
                CoverView(book, width = 168.dp, large = true)
            }
        }
        Text(
            book.displayTitle, color = K.text, fontSize = 24.sp, fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center, lineHeight = 30.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        // Dropping empty fields keeps the separator from dangling, so a book with no publisher
        // shows only the author. If both fields are empty, the text is empty.
        val auth = listOf(book.author, book.publisher).filter { it.isNotEmpty() }.joinToString("・")
        Text(
            auth, color = K.soft, fontSize = 13.5.sp, maxLines = 1,
            modifier = Modifier.padding(top = 5.dp),
        )
        Row(
            Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(book.priceText, style = K.displayStyle(26.sp), modifier = Modifier.padding(end = 14.dp))
            // With no openUrl, the store button and its spacer are skipped and the bookmark button
            // follows the price directly.
            if (book.openUrl != null) {
                AmberButton("楽天Koboで見る", icon = Icons.AutoMirrored.Filled.OpenInNew, filled = true, onClick = onBrowse)
                Spacer(Modifier.width(10.dp))
            }
            // Saved state is not held here; the icon and its label change only when the caller
            // recomposes with a new isSaved value.
            CircleIconButton(
                if (isSaved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                if (isSaved) "あとで買うから外す" else "あとで買うに入れる",
                tint = isSaved,
                onClick = { heroCardSaveToggle(scope, book) },
            )
        }
    }
}
