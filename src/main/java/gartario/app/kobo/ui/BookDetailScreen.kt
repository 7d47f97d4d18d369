/*
 * Renders a full-screen detail page for one book inside a scrolling column, with a bottom action
 * row laid over it. The caller supplies the book, its saved flag and its series progress, and gets
 * every user action back through callbacks. The only direct side effects are the share chooser and
 * the saved toggle sent to Repo. The swing angle comes from a never-ending animation, and the back
 * handler and the close button both route to the same onClose.
 */
package gartario.app.kobo.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.LibraryRules
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SalesDate
import gartario.app.kobo.data.SeriesProgress

/**
 * 書籍詳細画面（フルスクリーン）。
 * 表紙はゆっくり左右に揺れ、端末の傾きにも合わせて傾く。
 * 戻る操作・✕で閉じる。外部購入は任意の「楽天Koboで見る」。
 */
@Composable
fun BookDetailScreen(
    book: Book,
    saved: Boolean,
    progress: List<SeriesProgress>,
    onClose: () -> Unit,
    onBrowse: (Book) -> Unit,
    onAuthor: (String) -> Unit = {},
    onSeries: (String) -> Unit = {},
) {
    // Coroutines launched on this scope, such as the saved toggle, are cancelled when this screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The raw density factor is kept so the camera distance below can be scaled to the screen's
    // pixels.
    val density = LocalDensity.current.density

    // 表紙を左右に振るためのアニメーション値（0→1→0 を繰り返す）
    val tilt = rememberInfiniteTransition(label = "float").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3000), RepeatMode.Reverse), label = "f",
    )

    // 戻る操作で閉じる
    BackHandler(onBack = onClose)

    // The URL is copied into a local val so the null checks below smart-cast it. The share button
    // and the store button appear only when it is non-null.
    val openUrl = book.openUrl
    // The Box stacks the backdrop, the scrolling column and the bottom row, so later children draw
    // on top of earlier ones.
    Box(Modifier.fillMaxSize().background(K.bg)) {
        AmbientBackdrop(book, 620.dp) // 表紙をもとにした背景
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 上部バー：閉じる／共有
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 14.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                CircleIconButton(Icons.Filled.Close, "閉じる", onClick = onClose)
                Spacer(Modifier.weight(1f))
                if (openUrl != null) {
                    // Sharing builds a plain-text ACTION_SEND with the title, author and URL, and
                    // wraps it in a chooser, so the user always picks the target app.
                    CircleIconButton(Icons.Filled.Share, "共有") {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "『${book.displayTitle}』${book.author}\n$openUrl")
                        }
                        context.startActivity(Intent.createChooser(send, "共有"))
                    }
                }
            }

            // 大きな表紙。影とゆっくり左右に振れる回転で立体感を出す
            Box(Modifier.padding(top = 10.dp)
                .deviceTilt(22f) // 端末の傾きに合わせて傾ける
                .graphicsLayer {
                    // The angle maps tilt 0 to 5°, 0.5 to 0° and 1 to −5°. With 3000 ms tweens in
                    // reverse mode, one full back-and-forth takes 6 seconds.
                    rotationY = 5f - tilt.value * 10f  // ゆっくり左右に振る
                    // Scaling by density keeps the perspective alike across screens: at density 3
                    // the distance is 36.
                    cameraDistance = 12f * density
                }
                .shadow(34.dp, RoundedCornerShape(5.dp), ambientColor = Color.Black, spotColor = Color.Black)) {
                // The cover sits inside the rotated and shadowed box, so it tilts together with
                // its shadow.
                CoverView(book, 200.dp, shine = true)
            }

            // ステータスバッジ
            val badge = when {
                // Releasing today is checked before upcoming, so a book out today is never shown
                // with a countdown.
                book.isReleasedToday -> "本日配信"
                // If daysUntil returns null, the badge falls back to 0 days rather than printing
                // null.
                book.isUpcoming -> "配信まであと${SalesDate.daysUntil(book.salesDateValue) ?: 0}日"
                else -> "配信中"
            }
            PulseBadge(badge, Modifier.padding(top = 26.dp))

            // タイトル
            Text(
                book.displayTitle,
                color = K.text, fontSize = 26.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center, lineHeight = 32.sp,
                modifier = Modifier.padding(horizontal = 24.dp).padding(top = 12.dp),
            )
            // 著者（タップ可能）
            val authors = remember(book.author) { LibraryRules.authorNames(book.author) }
            // FlowRow wraps long author lists onto further centred lines instead of clipping them.
            FlowRow(
                Modifier.padding(horizontal = 24.dp).padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            ) {
                // Each author gets its own tap target with a 32 dp minimum height, and tapping it
                // passes that single name to onAuthor.
                authors.forEach { a ->
                    Row(
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { onAuthor(a) }
                            .defaultMinSize(minHeight = 32.dp)
                            .padding(horizontal = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(a, color = K.amber, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
                            textDecoration = TextDecoration.Underline)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(15.dp), tint = K.amber)
                    }
                }
            }
            // The publisher line is left out entirely when empty, so it leaves no blank gap.
            if (book.publisher.isNotEmpty()) {
                Text(book.publisher, color = K.sub, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp))
            }

            // 詳細メタ（ガラスパネル）
            val glass = RoundedCornerShape(16.dp)
            // IntrinsicSize.Min sets the row height to the tallest cell. The 1 dp dividers then
            // fill exactly that height instead of the maximum available height.
            Row(
                Modifier.padding(horizontal = 20.dp).padding(top = 20.dp).fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .clip(glass).background(K.surface.copy(alpha = 0.85f))
                    .border(1.dp, K.line, glass).padding(vertical = 12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When the sales date value cannot be shortened to a non-empty string, the raw
                // salesDate text is shown instead.
                Cell("配信日", SalesDate.short(book.salesDateValue).ifEmpty { book.salesDate }, Modifier.weight(1f))
                Box(Modifier.width(1.dp).fillMaxHeight().background(K.line))
                Cell("価格", book.priceText, Modifier.weight(1f))
                Box(Modifier.width(1.dp).fillMaxHeight().background(K.line))
                // An empty series name shows a dash, so the cell never looks blank.
                Cell("シリーズ", book.seriesName.ifEmpty { "—" }, Modifier.weight(1f))
            }

            // Series progress and the onSeries callback are passed straight through, so this
            // screen keeps no series state of its own.
            SeriesReadRow(book, progress, Modifier.padding(horizontal = 20.dp).padding(top = 12.dp), onSeries)

            // 配信カウントダウン
            if (book.isUpcoming) {
                Text("公開まで", color = K.ticketSub, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp))
                Countdown(book.salesDateValue, large = true)
            }

            // あらすじ
            if (book.caption.isNotEmpty()) {
                Text(
                    book.caption, color = K.soft, fontSize = 14.sp, lineHeight = 22.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(top = 18.dp),
                )
            }
            // The 130 dp bottom padding lets the last content scroll clear of the action row drawn
            // over the column.
            Text("Supported by Rakuten Developers", color = K.sub, fontSize = 11.sp,
                modifier = Modifier.padding(top = 24.dp, bottom = 130.dp))
        }

        // 下部固定アクション：あとで買う ／（任意）楽天Koboで見る
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Brush.verticalGradient(0f to K.bg.copy(alpha = 0f), 0.5f to K.bg))
                .navigationBarsPadding().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label and icon follow the caller's saved flag. They change only when the caller
            // recomposes with the new value after the toggle.
            GhostButton(
                text = if (saved) "保存済み" else "あとで買う",
                icon = if (saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
            ) { scope.launch { Repo.toggleSaved(book) } }
            if (openUrl != null) {
                Spacer(Modifier.width(10.dp))
                // The weight lets the store button take all the width left after the save button.
                AmberButton(
                    text = "楽天Koboで見る",
                    modifier = Modifier.weight(1f),
                    icon = Icons.AutoMirrored.Filled.OpenInNew,
                ) { onBrowse(book) }
            }
        }
    }
}

/**
 * Lays out one metadata column with a small label above its value. The caller's weight makes the
 * three cells share the row equally.
 */
@Composable
private fun Cell(label: String, value: String, modifier: Modifier) {
    Column(modifier.padding(horizontal = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = K.sub, fontSize = 10.5.sp)
        // The value is held to one line with an ellipsis, so a long series name or price cannot
        // make one cell taller than the others.
        Text(value, color = K.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}
