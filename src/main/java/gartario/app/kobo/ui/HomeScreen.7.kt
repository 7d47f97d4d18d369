/*
 * Renders a book as a ticket-shaped card and drives a hero card's 3D tilt from a progress value.
 * The tilt helper reads a State<Float> each time it is applied. At progress 0 the card turns 7
 * degrees about Y and sits 4 density units low. At progress 1 it turns -7 degrees and rises 6
 * units. Camera distance grows in proportion to density. The ticket shows the cover, a one-line
 * title and an author-plus-short-date line above a countdown. The title's right padding leaves
 * room for a corner badge, which appears only when the day count is non-null and at most 3,
 * including dates already past.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.SalesDate

/** ヒーローカードの傾き・浮き・カメラ距離を進捗に合わせて設定する。 */
private fun heroCardGraphicsLayer(density: Float, state: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.rotationY = 7f - state.value * 14f; graphicsLayer.translationY = (4f - state.value * 10f) * density; graphicsLayer.cameraDistance = density * 12f }

/**
 * Starts heroCardJob for the book in a new coroutine on the caller's scope and returns at once
 * without waiting. The coroutine lives only as long as that scope, so cancelling the scope cancels
 * the job. Each call starts a separate coroutine, even for the same book.
 */
private fun heroCardLaunch(scope: CoroutineScope, book: Book) { scope.launch { heroCardJob(book) } }

/** 書籍を切符風に表示するカード。発売まで3日以内なら「もうすぐ」バッジを付ける。 */
@Composable
fun TicketView(book: Book, modifier: Modifier = Modifier) { val ticketTop = K.ticketTop; val amber = K.amber; val ticketMid = K.ticketMid; val surface = K.surface; Box(modifier.size(272.dp, 124.dp).clip(TicketShape).background(brush = Brush.linearGradient(listOf(ticketTop, ticketMid, surface))).border(1.dp, amber.copy(alpha = 0.3f), TicketShape), contentAlignment = Alignment.TopStart) { Row(Modifier.fillMaxSize().padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) { CoverView(book, 60.dp, Modifier.shadow(8.dp, RoundedCornerShape(3.dp)), 3.dp); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.Top) { Text(book.displayTitle, color = K.text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 50.dp)); Text("${book.author}・${SalesDate.short(book.salesDateValue)}配信", color = K.ticketSub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp)); Spacer(Modifier.weight(1f)); Countdown(book.salesDateValue, false) } }; val daysLeft = SalesDate.daysUntil(book.salesDateValue); if (daysLeft != null && daysLeft <= 3) { Text("もうすぐ", color = K.onAmber, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).clip(RoundedCornerShape(4.dp)).background(K.amber).padding(horizontal = 6.dp, vertical = 2.dp)) } } }
