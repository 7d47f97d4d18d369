/*
 * Builds the home screen in Jetpack Compose. HomeScreen derives three lists from
 * AppData.uniqueRecords: dated released books (newest first), upcoming books (soonest first) and a
 * hero set. The hero set is unseen records, or else the single newest released book. Everything
 * sits in a pull-to-refresh scrolling column, and the hero pager's current page also feeds the
 * backdrop behind the header. The sections below the pager appear only when their lists are
 * non-empty. HeroRelic, BookRow, Card and the notched ticket Shape are the building blocks, and
 * every navigation or refresh action is passed in as a callback.
 */
package gartario.app.kobo.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.BookRecord

// Rounded rectangle with a half-circle notch cut out of each side, like a ticket.
private val TicketShape = object : Shape {
    // Builds a rounded rectangle with 16dp corners, then subtracts two 9dp-radius circles centred
    // on the left edge (0, h/2) and the right edge (w, h/2). Because each centre lies on an edge,
    // only the inner half of each circle overlaps, so each side loses a half-circle notch.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { 16.dp.toPx() }
        val ch = with(density) { 9.dp.toPx() }
        val rect = Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, r.toFloat(), r.toFloat())) }
        val notches = Path().apply {
            addOval(Rect(Offset(0f, size.height / 2), ch))
            addOval(Rect(Offset(size.width, size.height / 2), ch))
        }
        return Outline.Generic(Path().apply { op(rect, notches, PathOperation.Difference) })
    }
}

/**
 * Converts the epoch milliseconds to the system zone and compares calendar dates, year included,
 * in that zone. A check at 9:05 today gives "今日 9:05", with no leading zero on the hour. A check
 * at 14:30 on 3 March of any other day gives "3/3 14:30", and the year is never shown.
 */
fun lastCheckLabel(ms: Long): String {
    val z = java.time.ZoneId.systemDefault()
    val t = java.time.Instant.ofEpochMilli(ms).atZone(z)
    return if (java.time.LocalDate.now(z) == t.toLocalDate())
        "今日 " + t.format(java.time.format.DateTimeFormatter.ofPattern("H:mm", java.util.Locale.JAPAN))
    else t.format(java.time.format.DateTimeFormatter.ofPattern("M/d H:mm", java.util.Locale.JAPAN))
}

/**
 * Derived lists are cached with remember, keyed on the data instance. A new AppData object
 * recomputes all of them, while recompositions caused only by checking or lastCheck reuse them.
 */
@Composable
fun HomeScreen(data: AppData, checking: Boolean, lastCheck: Long?, onCheck: () -> Unit, onOpen: (Book) -> Unit, onAdd: () -> Unit, onBrowse: (Book) -> Unit) {
    val all = remember(data) { data.uniqueRecords }
    val books = remember(all) {
        // Released books need a non-null salesDateValue, so an undated released record never
        // appears in the recent list or as the fallback hero.
        all.filter { !it.book.isUpcoming && it.book.salesDateValue != null }
            .sortedByDescending { it.book.salesDateValue }
            .map { it.book }
    }
    val upcoming = remember(all) {
        // Ascending order puts the nearest release first. Kotlin's sortedBy treats a null selector
        // value as smallest, so undated upcoming books lead the row.
        all.filter { it.book.isUpcoming }
            .sortedBy { it.book.salesDateValue }
            .map { it.book }
    }
    // ヒーロー：未読の新着があれば最大 8 冊、なければ最新の配信 1 冊。
    val hasNew = all.any { it.isUnseen }
    val heroes = remember(all) {
        // Booleans sort with true above false, so descending puts today's releases first, then the
        // rest by most recent firstSeen.
        val unseen = all.filter { it.isUnseen }
            .sortedWith(compareByDescending<BookRecord> { it.book.isReleasedToday }.thenByDescending { it.firstSeen })
            .map { it.book }
        // With 11 unseen records, the first 8 after sorting become heroes. With none unseen and 5
        // dated books, only the newest book is used. With neither, heroes is empty and the Waiting
        // card shows if any watches exist.
        if (unseen.isNotEmpty()) unseen.take(8) else books.take(1)
    }
    // pageCount is a lambda reading heroes.size, so the pager follows the list when it is
    // recomputed.
    val heroState = rememberPagerState(pageCount = { heroes.size })
    // Clamping keeps a stale currentPage inside the list after heroes shrinks. When heroes is
    // empty the bound is -1, getOrNull returns null, and the backdrop receives null.
    val current = heroes.getOrNull(heroState.currentPage.coerceAtMost(heroes.size - 1))

    // The refresh indicator spins while checking is true, and pulling down calls onCheck.
    PullToRefreshBox(checking, onCheck, Modifier.fillMaxSize().background(K.bg)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The backdrop is emitted first, so it draws beneath the header and hero column
            // stacked on top of it.
            Box(Modifier, contentAlignment = Alignment.TopStart) {
                AmbientBackdrop(current)
                Column(Modifier.statusBarsPadding()) {
                    Header(checking, lastCheck, data.watches.size, onCheck)
                    // The branches are checked in order: no watches always shows Welcome, even if
                    // records exist; watches with no heroes show Waiting.
                    if (data.watches.isEmpty()) Welcome(onAdd)
                    else if (heroes.isEmpty()) Waiting()
                    else {
                        // Compose requires the itemNumber keys to be distinct within the pager.
                        // Keying by item lets a page keep its state when the hero order changes.
                        HorizontalPager(
                            state = heroState,
                            modifier = Modifier.fillMaxWidth().height(470.dp).padding(top = 6.dp),
                            key = { heroes[it].itemNumber }
                        ) { page ->
                            HeroRelic(heroes[page], isReturn = !hasNew, onOpen = { onOpen(heroes[page]) }, onBrowse = { onBrowse(heroes[page]) })
                        }
                        // 複数枚のとき下部にページインジケータと件数。
                        if (heroes.size > 1) {
                            // The indicator row and the count only appear with two or more heroes,
                            // so a single hero has no dots.
                            Row(
                                Modifier.fillMaxWidth().padding(top = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The current page is an 18dp amber pill and the others are 6dp
                                // faint dots. animateContentSize animates the width change as the
                                // page moves.
                                for (i in heroes.indices) {
                                    val on = i == heroState.currentPage
                                    Box(Modifier.padding(horizontal = 3.dp).size(width = if (on) 18.dp else 6.dp, height = 6.dp).animateContentSize()
                                        .clip(RoundedCornerShape(50)).background(if (on) K.amber else Color.White.copy(alpha = 0.25f)))
                                }
                                Text("新着 ${heroes.size}冊", Modifier.padding(start = 9.dp), color = K.sub, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // 次の巻
                    val nextVolumes = remember(all, data.progress) {
                        // Recomputed only when the records or data.progress change. The result is
                        // handed straight to NextVolumeSection, which opens books through the same
                        // onOpen.
                        gartario.app.kobo.data.Series.nextVolumes(all.map { it.book }, data.progress)
                    }
                    if (nextVolumes.isNotEmpty()) {
                        NextVolumeSection(nextVolumes, onOpen)
                    }

                    // 公開前
                    if (upcoming.isNotEmpty()) {
                        SectionTitle("公開まで", "配信予定 ${upcoming.size}冊", Modifier.padding(top = 26.dp))
                        LazyRow(
                            Modifier.padding(top = 12.dp),
                            contentPadding = PaddingValues(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keys use itemNumber, so cards keep their identity when the upcoming
                            // order shifts.
                            items(upcoming.size, key = { upcoming[it].itemNumber }) { i ->
                                BookCoverCard(upcoming[i], Modifier.width(142.dp).clickable { onOpen(upcoming[i]) })
                            }
                        }
                    }

                    // 最近の配信
                    if (books.isNotEmpty()) {
                        SectionTitle("最近の配信", modifier = Modifier.padding(top = 26.dp))
                        Column(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only the newest 20 books are shown. A plain Column composes all of
                            // them at once inside the scrolling parent. Each row is tagged
                            // "book:<itemNumber>", alongside the "ticket:" tags used in HeroRelic.
                            for (b in books.take(20)) BookRow(b, Modifier.revealKey("book:${b.itemNumber}").clickable { onOpen(b) })
                        }
                    }

                    // A fixed footer credit closes the scrolling content below every section.
                    Text("Supported by Rakuten Developers", Modifier.fillMaxWidth().padding(vertical = 28.dp), color = K.sub, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * ヒーローの 1 ページ：書影と発売チケット、見出し・書名・著者・価格を並べる。
 */
@Composable
private fun HeroRelic(book: Book, isReturn: Boolean, onOpen: () -> Unit, onBrowse: () -> Unit) {
    // Weights of 1 and 1.35 give the cover about 43% of the row width and the text column about
    // 57%.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping or browsing the turning book calls the same onOpen and onBrowse as the ticket.
        // Its face is a 126dp cover drawn without a title overlay.
        VolumeTurningBook(book, modifier = Modifier.weight(1f), faceHeight = 126.dp, shape = RoundedCornerShape(7.dp), onOpen = onOpen, onBrowse = onBrowse) {
            Cover(book, Modifier, size = 126.dp, corner = 7.dp, showTitle = false, showKindle = false)
        }
        Column(Modifier.weight(1.35f).padding(start = 10.dp)) {
            Box(contentAlignment = Alignment.CenterStart) {
                // Acts as a drop shadow. A translucent black copy of the ticket shape is sized to
                // the ticket by matchParentSize, offset 3dp right and 4dp down, blurred, and drawn
                // first so the ticket covers it.
                Box(Modifier.offset(x = 3.dp, y = 4.dp).matchParentSize().clip(TicketShape).background(Color.Black.copy(alpha = 0.28f)).blur(6.dp))
                // The ticket is amber with black text for a book released today, and uses the line
                // colour with ink text otherwise. Tapping it opens the book.
                Box(Modifier.revealKey("ticket:${book.itemNumber}").clip(TicketShape).background(if (book.isReleasedToday) K.amber else K.line).clickable { onOpen() }) {
                    Row(Modifier.padding(start = 5.dp, end = 10.dp, top = 5.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(if (book.isReleasedToday) "本日到着" else "発売済み", color = if (book.isReleasedToday) Color.Black else K.ink, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp)
                        Text("›", Modifier.padding(start = 2.dp), color = if (book.isReleasedToday) Color.Black.copy(alpha = 0.55f) else K.sub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(9.dp))
            // isReturn is tested first, so a fallback hero is labelled as coming from the shelf
            // even when it was released today.
            Text(
                when {
                    isReturn -> "あなたの本棚から"
                    book.isReleasedToday -> "今日配信された一冊"
                    else -> "近ごろ増えた本"
                },
                color = K.amber,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
            // The title may wrap to four lines, while author and price are held to one line each
            // with an ellipsis.
            Text(book.title, Modifier.padding(top = 4.dp), color = K.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Text(book.authorName, Modifier.padding(top = 3.dp), color = K.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(book.priceLine, Modifier.padding(top = 7.dp), color = K.sub, fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(context(book, isReturn), Modifier.padding(top = 6.dp), color = K.dim, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The comic check wins over the book's own context text, and combines with isReturn. A comic
 * fallback hero gets the first string; a non-comic new arrival gets book.context.
 */
private fun context(book: Book, isReturn: Boolean): String = when {
    book.isComic() && isReturn -> "コミックの一冊です。棚から戻されました。"
    book.isComic() -> "コミックの一冊です。"
    isReturn -> "棚から戻されました。"
    else -> book.context
}

/**
 * Thin wrapper that places WeatherHeader with 20dp side padding and 18dp top padding, passing the
 * arguments in WeatherHeader's order.
 */
@Composable
private fun Header(checking: Boolean, lastCheck: Long?, watchCount: Int, onCheck: () -> Unit) {
    WeatherHeader(watchCount, lastCheck, checking, onCheck, Modifier.padding(horizontal = 20.dp).padding(top = 18.dp))
}

/**
 * Shown only when there are no watches. The pill button is the screen's single entry to onAdd.
 */
@Composable
private fun Welcome(onAdd: () -> Unit) {
    Card(Modifier.padding(horizontal = 16.dp).padding(top = 22.dp)) {
        Column(Modifier.padding(22.dp)) {
            Box(Modifier.padding(bottom = 10.dp).size(32.dp).clip(RoundedCornerShape(8.dp)).background(K.amberSoft), contentAlignment = Alignment.Center) {
                Text("🔑", fontSize = 16.sp)
            }
            Text("物件を登録する", color = K.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("天気でも時刻でもない。いつ着くか分からないものを、検索で先に開錠する。", Modifier.padding(top = 8.dp), color = K.sub, fontSize = 12.sp, lineHeight = 18.sp)
            // Clip comes before background and clickable, so both the fill and the touch ripple
            // follow the pill shape, and the inner padding sits inside the clickable area.
            Row(Modifier.padding(top = 16.dp).clip(RoundedCornerShape(50)).background(K.amber).clickable { onAdd() }.padding(horizontal = 18.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("＋ 開錠する", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Shown when watches exist but neither unseen records nor dated released books are available to
 * fill the hero pager.
 */
@Composable
private fun Waiting() {
    Card(Modifier.padding(horizontal = 16.dp).padding(top = 22.dp)) {
        Text("待機中の一冊を開錠すると、この場所に最初の記録が建つ。", Modifier.padding(20.dp), color = K.sub, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/**
 * Public row reused beyond this screen. unseen switches the background to a tinted gradient,
 * strengthens the border and adds the NEW pill. dim fades only the text column to 0.72 alpha,
 * leaving the cover untouched.
 */
@Composable
fun BookRow(book: Book, modifier: Modifier = Modifier, unseen: Boolean = false, dim: Boolean = false, badge: (@Composable () -> Unit)? = null) {
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp))
        .background(if (unseen) Brush.linearGradient(listOf(K.blueBelief.copy(alpha = .11f), K.cardHi, K.inkFaint),
            start = Offset.Zero, end = Offset(560f, 178f)) else K.cardShape())
        .border(1.dp, if (unseen) K.blueBelief.copy(alpha = .28f) else K.line, RoundedCornerShape(19.dp))
        .padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        BookCoverTurn(book, Modifier.size(118.dp, 172.dp), service = true, back = false,
            radius = RoundedCornerShape(4.dp), coverService = book.isComic(), revealKey = null)
        Column(Modifier.weight(1f).padding(start = 16.dp).alpha(if (dim) 0.72f else 1f)) {
            Text(book.title, color = K.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Text(book.authorName, Modifier.padding(top = 4.dp), color = K.sub, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (unseen) {
                Row(Modifier.padding(top = 11.dp).clip(RoundedCornerShape(50)).background(K.blueBelief).padding(horizontal = 9.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("−", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("1", Modifier.padding(start = 2.dp), color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text("NEW", Modifier.padding(start = 8.dp), color = Color.Black.copy(alpha = .7f), fontSize = 8.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = .9.sp)
                }
            }
            // ifBlank turns a whitespace-only priceLine into an empty string, so no empty price
            // line is laid out.
            val price = book.priceLine.ifBlank { "" }
            if (price.isNotEmpty()) Text(price, Modifier.padding(top = 8.dp), color = K.sub, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The optional badge slot is drawn last in the text column, after the price.
            badge?.invoke()
        }
    }
}

/**
 * Clipping before background and border makes the fill and the 1dp outline share the same 18dp
 * corner radius.
 */
@Composable
private fun Card(modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(K.cardShape()).border(1.dp, K.line, RoundedCornerShape(18.dp))) { content() }
}
