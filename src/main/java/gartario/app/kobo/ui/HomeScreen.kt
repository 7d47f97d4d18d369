/*
 * Builds the home screen in Jetpack Compose. HomeScreen derives three lists from
 * AppData.uniqueRecords: dated released books (newest first), upcoming books (soonest first) and a
 * hero set. The hero set is unseen records, or else the single newest released book. Everything
 * sits in a pull-to-refresh scrolling column, and the hero pager's current page also feeds the
 * backdrop behind the header. The sections below the pager appear only when their lists are
 * non-empty. HeroCard, TicketView, BookRow and the notched ticket Shape are the building blocks, and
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
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.material.icons.filled.Add
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import gartario.app.kobo.browser.ImportActivity
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material.icons.outlined.LocalMovies
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import gartario.app.kobo.data.SalesDate
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.delay

// Rounded rectangle with a half-circle notch cut out of each side, like a ticket.
private val TicketShape = object : Shape {
    // Builds a rounded rectangle with 16dp corners, then subtracts two 9dp-radius circles centred
    // on the left edge (0, h/2) and the right edge (w, h/2). Because each centre lies on an edge,
    // only the inner half of each circle overlaps, so each side loses a half-circle notch.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { 16.dp.toPx() }
        val notchRadius = with(density) { 9.dp.toPx() }
        val rect = Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, r, r)) }
        val notches = Path().apply {
            addOval(Rect(Offset(0f, size.height / 2), notchRadius))
            addOval(Rect(Offset(size.width, size.height / 2), notchRadius))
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
                            with(HeroPagerContent(heroes, hasNew, data, onOpen, onBrowse)) { Content(page) }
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
                                    Box(Modifier.padding(horizontal = 3.dp).animateContentSize().size(width = if (on) 18.dp else 6.dp, height = 6.dp)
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
                            items(upcoming.size, key = BookItemKey({ it.itemNumber }, upcoming)) { i ->
                                with(BookLazyItem(upcoming, onOpen)) { Content(i) }
                            }
                        }
                    }

                    // 最近の配信
                    if (books.isNotEmpty()) {
                        SectionTitle("最近の配信", modifier = Modifier.padding(top = 26.dp))
                        Column(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only the newest 20 books are shown. A plain Column composes all of
                            // them at once inside the scrolling parent. Each row is tagged
                            // "book:<itemNumber>", the same tag the upcoming tickets carry.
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

/*
 * Draws the home screen's header: a title, a status line with a glowing dot, and a refresh button.
 * The caller owns all state, so the header only reads isChecking, lastCheck and watchCount and
 * reports taps through onRefresh. While a check runs, the dot turns amber, the text changes and
 * the button spins.
 */
// Title row with the checking status, the registered count and the refresh button that
// spins while a check runs.
@Composable
private fun Header(
    isChecking: Boolean,
    lastCheck: Long?,
    watchCount: Int,
    onRefresh: () -> Unit
) {
    // Bottom alignment lines the button up with the status line rather than with the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The weight gives this column all width the button leaves, which pushes the button to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            ScreenTitle("新刊")
            Row(
                modifier = Modifier.padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val dotColor = if (isChecking) K.amber else K.live
                // The shadow comes before the clip so its glow is drawn outside the 7dp circle
                // instead of being clipped away; the same color tints the glow and the fill.
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .shadow(elevation = 4.dp, shape = CircleShape,
                            ambientColor = dotColor, spotColor = dotColor)
                        .clip(CircleShape)
                        .background(dotColor)
                )
                Spacer(Modifier.width(6.dp))
                // A running check overrides everything, and without a lastCheck only the count
                // shows, so watchCount 3 gives "登録3件".
                Text(
                    text = if (isChecking) "新刊を確認しています…"
                    else if (lastCheck == null) "登録${watchCount}件"
                    else "最終確認 ${lastCheckLabel(lastCheck)}・登録${watchCount}件",
                    color = Color(0xFFCFCFD8),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // The transition keeps running even when idle; a 900 ms linear tween gives one steady full
        // turn every 0.9 s with no pause at the wrap from 360 to 0.
        val infiniteTransition = rememberInfiniteTransition(label = "spin")
        val angle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "angle"
        )
        // The rotation uses the angle only while checking, and the button is disabled both during
        // a check and when watchCount is 0.
        CircleIconButton(
            icon = Icons.Filled.Refresh,
            label = "今すぐ新刊を確認",
            modifier = Modifier.rotate(if (isChecking) angle else 0f),
            enabled = !isChecking && watchCount > 0,
            onClick = onRefresh
        )
    }
}

/*
 * Renders the home screen's welcome view: a badge, a fan of three generated sample covers, a
 * headline, an explanation and two ways to start registering authors. The amber button hands
 * control to the caller through onAdd. The guide card underneath opens ImportActivity directly,
 * using the Context captured during composition.
 */
@Composable
private fun Welcome(onAdd: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PulseBadge("はじめに")

        // The empty clearAndSetSemantics block removes the covers' semantics, so accessibility
        // services skip the decorative fan and its sample titles. For index 0, 1 and 2, the x
        // offsets are -58, 0 and 58 dp and the rotations are -12, 0 and 12 degrees. The middle
        // cover is raised 8 dp while the outer two drop 10 dp, which keeps the fan symmetric
        // around the centre.
        Box(
            modifier = Modifier
                .height(190.dp)
                .fillMaxWidth()
                .padding(top = 18.dp)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            // Three sample covers fanned out around the middle one
            listOf("星を紡ぐ少女", "竜の帰る街", "午前零時の証人").forEachIndexed { index, title ->
                Box(
                    modifier = Modifier
                        .offset(
                            x = ((index - 1) * 58).dp,
                            y = if (index == 1) (-8).dp else 10.dp,
                        )
                        .rotate((index - 1) * 12f)
                        .shadow(18.dp, shape = RoundedCornerShape(5.dp))
                        .clip(RoundedCornerShape(5.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    GeneratedCover(title, "", 110.dp)
                }
            }
        }

        Text(
            "好きな作家の新刊を、\n公開初日に。",
            modifier = Modifier.padding(top = 18.dp),
            color = K.text,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp,
        )
        Text(
            "作家やシリーズを登録すると、楽天Koboに新刊が出たときにお知らせします。配信日が決まった本は、公開までの時間を数えます。",
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .padding(top = 18.dp),
            color = K.sub,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // This is the only action whose behaviour the caller decides.
        AmberButton(
            text = "作家を登録する",
            modifier = Modifier.padding(top = 18.dp),
            icon = Icons.Filled.Add,
            onClick = onAdd,
        )
        // The Context must be read here in composable scope, because the card's click lambda is
        // not composable and cannot read LocalContext itself.
        val context = LocalContext.current
        ImportGuideCard(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 28.dp),
        ) { ImportActivity.open(context) }
    }
}

/*
 * Renders a single card with a heading row, a one-line summary, numbered step rows built from a
 * list, and a full-width button. The card holds no state of its own, and its only interaction is
 * passing the button press to the caller's onImport.
 */
// Import guide card: a panel that explains how to bring in books bought from Kobo,
// with its numbered steps and a button that starts the import.
@Composable
fun ImportGuideCard(modifier: Modifier = Modifier, onImport: () -> Unit) {
    // One shape is shared by clip and border so the fill and the outline follow the same rounded
    // corners. Padding comes last in the chain so the content sits inside the border.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(K.surface)
            .border(1.dp, K.amber.copy(alpha = .35f), shape)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description leaves the icon out of accessibility output, so the
            // heading text next to it carries the meaning.
            Icon(Icons.Filled.Download, null, Modifier.size(24.dp), tint = K.amber)
            Text("楽天Koboで買ったことがあるなら", Modifier.padding(start = 10.dp), color = K.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text("購入履歴から、作家とシリーズをまとめて登録できます。", Modifier.padding(top = 6.dp), color = K.sub, fontSize = 13.sp)
        // Each step is a title-to-body pair that the lambda destructures. Numbers come from the
        // zero-based index plus one, so a pair added to the list is numbered automatically (the
        // third pair shows 3).
        listOf(
            "楽天にログインする" to "アプリの中に楽天のページが開きます",
            "「読み込みを始める」を押す" to "買った本の題名・作者・シリーズ名だけを読みます",
            "登録する作家を選ぶ" to "雑誌や作者が3人以上の本は除きます。シリーズは買った巻まで「購入済み」になります"
        ).forEachIndexed { index, (title, body) ->
            Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(24.dp).clip(CircleShape).background(K.amber), contentAlignment = Alignment.Center) {
                    Text("${index + 1}", color = K.onAmber, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                }
                Column(Modifier.padding(start = 12.dp)) {
                    Text(title, color = K.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(body, Modifier.padding(top = 2.dp), color = K.sub, fontSize = 12.sp)
                }
            }
        }
        // onImport is passed straight through, so the caller decides what pressing the button
        // starts.
        GhostButton("購入履歴から取り込む", Icons.Filled.Download, Modifier.padding(top = 16.dp).fillMaxWidth(), onImport)
    }
}

/*
 * Composable placeholder: a centred column holding a decorative icon, a bold title and a smaller
 * hint.
 */
// Waiting view, shown while no book has been found yet: an icon above two lines of text.
@Composable
private fun Waiting() {
    // Full width with horizontal centring puts all children on the midline, while Top arrangement
    // plus 80 dp padding keeps them a fixed distance below the top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 80.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null content description marks the icon as decorative, so screen readers read only the
        // two texts.
        Icon(Icons.Outlined.LocalMovies, null, modifier = Modifier.size(40.dp), tint = K.amber)
        // Both texts take 10 dp top padding, giving equal gaps below the icon and the title.
        Text(
            "まだ本が見つかっていません",
            color = K.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 10.dp)
        )
        // Smaller hint line asking the user to pull down to check again.
        Text(
            "下に引っぱると、もう一度確認します",
            color = K.sub,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}

/*
 * Builds the featured-book card: a badge label chosen from the book's release state and the isNew
 * flag, an amber glow under a tilting, shadowed cover that opens details on tap, then the title,
 * author and publisher, the price, an optional store button and a save toggle. One infinite
 * transition produces a pulse value that, with the screen density, drives the cover's graphics
 * layer on every frame. Open and browse actions go to the caller's callbacks, while the save
 * toggle runs in a coroutine scope owned by this composition.
 */
// Featured book card: a pulsing badge, a blurred glow under the tilting cover, the title and
// authors, and a row with the price and the buttons to browse and to save the book.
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
        book.isReleasedToday && isNew -> "本日配信・新しく見つかりました"
        book.isReleasedToday -> "本日配信"
        book.isUpcoming -> "配信日が決まりました"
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
                    .graphicsLayer { heroCardGraphicsLayer(density, pulse, this) }
                    .shadow(30.dp, RoundedCornerShape(5.dp), ambientColor = Color.Black, spotColor = Color.Black)
                    .clickable(onClick = onOpen)
                    .semantics { contentDescription = "${book.displayTitle}の詳しい情報" },
            ) {
                CoverView(book, 168.dp, shine = true)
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
                AmberButton("楽天Koboで見る", icon = Icons.AutoMirrored.Filled.OpenInNew, onClick = onBrowse)
                Spacer(Modifier.width(10.dp))
            }
            // Saved state is not held here; the icon and its label change only when the caller
            // recomposes with a new isSaved value.
            CircleIconButton(
                if (isSaved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                if (isSaved) "あとで買うから外す" else "あとで買うに入れる",
                filled = isSaved,
                onClick = { heroCardLaunch(scope, book) },
            )
        }
    }
}

/*
 * Renders a book as a ticket-shaped card and drives a hero card's 3D tilt from a progress value.
 * The tilt helper reads a State<Float> each time it is applied. At progress 0 the card turns 7
 * degrees about Y and sits 4 density units low. At progress 1 it turns -7 degrees and rises 6
 * units. Camera distance grows in proportion to density. The ticket shows the cover, a one-line
 * title and an author-plus-short-date line above a countdown. The title's right padding leaves
 * room for a corner badge, which appears only when the day count is non-null and at most 3,
 * including dates already past.
 */
/** ヒーローカードの傾き・浮き・カメラ距離を進捗に合わせて設定する。 */
private fun heroCardGraphicsLayer(density: Float, state: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.rotationY = 7f - state.value * 14f; graphicsLayer.translationY = (4f - state.value * 10f) * density; graphicsLayer.cameraDistance = density * 12f }

/**
 * Starts toggleSavedHeroCardBook for the book in a new coroutine on the caller's scope and returns at once
 * without waiting. The coroutine lives only as long as that scope, so cancelling the scope cancels
 * the job. Each call starts a separate coroutine, even for the same book.
 */
private fun heroCardLaunch(scope: CoroutineScope, book: Book) { scope.launch { toggleSavedHeroCardBook(book) } }

/** 書籍を切符風に表示するカード。発売まで3日以内なら「もうすぐ」バッジを付ける。 */
@Composable
fun TicketView(book: Book, modifier: Modifier = Modifier) { Box(modifier.size(272.dp, 124.dp).clip(TicketShape).background(brush = Brush.linearGradient(listOf(K.ticketTop, K.ticketMid, K.surface))).border(1.dp, K.amber.copy(alpha = 0.3f), TicketShape), contentAlignment = Alignment.TopStart) { Row(Modifier.fillMaxSize().padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) { CoverView(book, 60.dp, Modifier.shadow(8.dp, RoundedCornerShape(3.dp)), 3.dp); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.Top) { Text(book.displayTitle, color = K.text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 50.dp)); Text("${book.author}・${SalesDate.short(book.salesDateValue)}配信", color = K.ticketSub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp)); Spacer(Modifier.weight(1f)); Countdown(book.salesDateValue, false) } }; val daysLeft = SalesDate.daysUntil(book.salesDateValue); if (daysLeft != null && daysLeft <= 3) { Text("もうすぐ", color = K.onAmber, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).clip(RoundedCornerShape(4.dp)).background(K.amber).padding(horizontal = 6.dp, vertical = 2.dp)) } } }

/*
 * Renders a live countdown to an instant as day, hour, minute and second parts, each a large amber
 * number above a small unit label, with dimmed colons between them. A coroutine keyed on the
 * target refreshes the current time every second, which recomposes the parts. Screen readers get
 * one description built from the first two parts instead of the separate texts.
 */
// Ticks every second and lays out the time remaining as number and unit pairs.
@Composable
fun Countdown(until: Instant?, large: Boolean = false) {
    // 1秒ごとに時刻を更新
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on until, so a new target restarts the loop; the loop ends when this composable leaves
    // composition.
    LaunchedEffect(until) {
        while (true) {
            now = System.currentTimeMillis()
            // Waiting until the next whole second keeps ticks aligned to the clock; with now
            // ending in 250 ms, the delay is 750 ms.
            val msToNextSecond = 1000 - (now % 1000)
            delay(msToNextSecond)
        }
    }

    val parts: List<Pair<String, String>> = if (until == null) {
        listOf("--" to "日")
    } else {
        // A past instant clamps to zero, and integer division drops partial seconds.
        val totalSec = maxOf(0L, (until.toEpochMilli() - now) / 1000)
        // Days are not capped, so a wait of 100 days or more shows three digits; 90061 s gives
        // 01日01時間01分01秒.
        val d = totalSec / 86400
        val h = (totalSec % 86400) / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        listOf(
            "%02d".format(d) to "日",
            "%02d".format(h) to "時間",
            "%02d".format(m) to "分",
            "%02d".format(s) to "秒"
        )
    }

    // toIntOrNull drops the zero padding, so 05 becomes 5, and the null placeholder -- becomes 0.
    val topLabel = parts.take(2).joinToString("") { (v, u) -> "${v.toIntOrNull() ?: 0}$u" }
    val contentDescription = "公開まで $topLabel"

    Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.clearAndSetSemantics {
        this.contentDescription = contentDescription
    }) {
        parts.forEachIndexed { i, pair ->
            val (value, unit) = pair
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    value,
                    style = K.displayStyle(if (large) 34.sp else 28.sp, K.amber),
                    lineHeight = if (large) 36.sp else 30.sp
                )
                Text(
                    unit,
                    color = K.ticketSub,
                    fontSize = 9.5.sp,
                    lineHeight = 11.sp
                )
            }
            // Colons go only between parts, and the offset lifts them toward the number row.
            if (i < parts.lastIndex) {
                Text(":", modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .offset(y = (-12).dp), style = K.displayStyle(if (large) 26.sp else 22.sp, K.amber.copy(alpha = 0.6f)))
            }
        }
    }
}

/*
 * Lays out one book entry in Compose: a rounded, bordered Box holds a Row of cover, text column
 * and price, with an optional badge drawn over it. The text column builds a one-line sales summary
 * from the book's sales date through SalesDate helpers, picking upcoming, released-today or
 * earlier wording. Callers can tint the border with highlight, add the badge with showNewBadge, or
 * swap the price for their own composable.
 */
// Draws one book as a bordered row with its cover, title, author and sales line,
// price (or a custom trailing slot), and an optional new-book badge.
@Composable
fun BookRow(
    book: Book,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
    showNewBadge: Boolean = false,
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
            .border(1.dp, if (highlight) K.amber.copy(alpha = 0.35f) else K.line, shape)
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The shadow uses a 3dp rounded shape to match the cover's own 3dp corner.
            CoverView(
                book = book,
                size = 46.dp,
                modifier = Modifier.shadow(5.dp, RoundedCornerShape(3.dp)),
                cornerRadius = 3.dp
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
        if (showNewBadge) {
            NewBadge("新刊", modifier = Modifier.padding(6.dp))
        }
    }
}
