/*
 * Runs a one-off check for a single watch and passes any news to the notifier, reporting progress
 * and errors through callbacks; it also toggles whether a book is saved.
 *
 * Compose screens for the list of registered watches, a summary card for one watch, and a watch's
 * detail page, all reading from one AppData snapshot. The list orders watches through WatchOrder,
 * using a toggle that starts from Settings.watchSortAttention. It works out unbought counts per
 * watch id and shares one reorder flag between the header and every row. Deletions go through
 * two confirm dialogs that launch suspend calls in the screen's coroutine scope. The detail page
 * shows header stats, search-condition chips, and upcoming and released book sections, and
 * pull-to-refresh reports progress and errors back through two callbacks into local state.
 */
package gartario.app.kobo.ui

import android.content.Context

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SalesDate
import gartario.app.kobo.data.Settings
import gartario.app.kobo.data.Watch
import gartario.app.kobo.data.WatchOrder
import gartario.app.kobo.notify.Notifier

// ---- Saved books ----

private suspend fun toggleSavedBook(book: Book) {
    Repo.toggleSaved(book)
}

// ---- Watch detail ----

private suspend fun refreshWatch(
    watch: Watch,
    context: Context,
    refreshing: (Boolean) -> Unit,
    errorState: (String?) -> Unit,
) {
    // Reset only after the try/catch, so a failed check still ends the refreshing state.
    refreshing(true)
    try {
        val news = Checker.check(watch.id, markNew = true)
        Notifier.announce(context, news)
        Notifier.scheduleReleaseReminders(context)
        errorState(null)
    } catch (ce: CancellationException) {
        throw ce // leaving the screen cancels the refresh; it is not an error
    } catch (e: Exception) {
        // Catches failures from the check, the announcement or the reminder scheduling; one with
        // no message shows its own text.
        errorState(e.message ?: e.toString())
    }
    refreshing(false)
}

// ===== 登録一覧 =====
@Composable
fun WatchListScreen(data: AppData, onOpenWatch: (String) -> Unit, onAdd: () -> Unit) {
    // This scope belongs to the composition, so coroutines launched from the dialogs below are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // 並び順（false: 自分の順 / true: 新刊・未購入が先）
    val attention = remember { mutableStateOf(Settings.watchSortAttention) }
    var newFirst by attention
    // The order is rebuilt only when the AppData instance or the sort toggle changes. A new
    // AppData object triggers a re-sort even if its watches are equal.
    val watches = remember(data, newFirst) {
        if (newFirst) WatchOrder.attention(data.watches, data.progress)
        else WatchOrder.manual(data.watches)
    }
    // The map goes from watch id to unbought count and is keyed on data alone, because sort order
    // does not change the counts. Ids missing from the map are read as 0 at the row.
    val unbought = remember(data) { data.watches.associate { it.id to WatchOrder.unbought(it, data.progress) } }
    // The sum is not remembered and is recomputed on every composition. Order does not affect it.
    val totalNew = watches.sumOf { it.newCount }

    // One flag is shared by the header and every row, so only one editing (reorder) state exists
    // for the whole list.
    val editing = remember { mutableStateOf(false) }
    // The two pending targets drive two different dialogs. Edit-mode deletion uses deleting, and
    // a swipe uses swipeDeleting.
    val deletingState = remember { mutableStateOf<Watch?>(null) }
    var deleting by deletingState
    val swipeDeletingState = remember { mutableStateOf<Watch?>(null) }
    var swipeDeleting by swipeDeletingState
    // While editing, back ends it. Otherwise this handler is disabled and back falls
    // through to outer handlers.
    BackHandler(enabled = editing.value) { editing.value = false }

    // 指定された登録の行まで一覧をスクロールする（見出しと並び替えの行を飛ばす）
    val listState = rememberLazyListState()
    val reveal = LocalRevealRequest.current
    // The effect restarts whenever a new reveal request object arrives, and it searches the
    // watches list as it stood at that composition.
    LaunchedEffect(reveal) {
        // A null target ends the effect. removePrefix returns the string unchanged when the prefix
        // is absent, so an unprefixed target is treated as an id.
        val key = reveal.target?.removePrefix("watch:") ?: return@LaunchedEffect
        val idx = watches.indexOfFirst { it.id == key }
        // The header is always item 0, and the sort segment is item 1 only when there are two or
        // more watches. Example: with three watches, index 1 maps to list item 3. With one watch,
        // index 0 maps to item 1. An unknown id scrolls nowhere.
        if (idx >= 0) listState.revealIndex(idx + if (watches.size >= 2) 2 else 1)
    }

    Box(Modifier.fillMaxSize().background(K.bg)) {
        // The 100dp bottom padding lets the last row scroll clear of the floating add button.
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 100.dp)) {
            item { WatchListHeader(watches, totalNew, attention, editing)(this) }
            // This condition must match the offset used in the reveal effect, or scrolling lands
            // one row off.
            if (watches.size >= 2) {
                item { SortSegment(newFirst) { newFirst = it; Settings.watchSortAttention = it } }
            }

            // Keying rows by id keeps each row's state attached to its watch when the order flips.
            // LazyColumn requires these keys to be unique.
            items(
                items = watches,
                key = { it.id },
            ) { watch ->
                WatchListRow(watch, swipeDeletingState, editing, onOpenWatch, scope, unbought, deletingState, watches)
            }
            // The empty placeholder follows the header. No sort segment appears then, because the
            // size is 0.
            if (watches.isEmpty()) item { WatchListEmpty() }
        }

        // The add button is hidden while the list is being edited.
        if (!editing.value) {
            AmberButton(
                onClick = onAdd,
                icon = Icons.Filled.Add,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 16.dp),
                text = "登録する",
            )
        }
    }

    // In this dialog, the target is cleared only after confirmDeleteWatch returns, so the dialog
    // stays up while the deletion runs.
    swipeDeleting?.let { target ->
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { swipeDeleting = null },
            containerColor = K.surface2,
            title = { Text("「${target.displayName}」を削除しますか？") },
            text = { Text("この条件を登録一覧から外します。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        confirmDeleteWatch(target, context, swipeDeletingState)
                    }
                }) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { swipeDeleting = null }) { Text("キャンセル") } },
        )
    }
    // Unlike the swipe dialog, this one closes at once and deleteWatchAndRemind runs afterwards in
    // the background.
    deleting?.let { target ->
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { deleting = null },
            containerColor = K.surface2,
            title = { Text("「${target.displayName}」の登録を消しますか？") },
            text = { Text("取り消し後、「戻す」で「新刊がある」状態に戻せます。") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch { deleteWatchAndRemind(target, context) }
                }) { Text("消す") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("キャンセル") } },
        )
    }
}

// 登録がないときの案内
@Composable
private fun WatchListEmpty() = Text(
    "まだ何も見張っていません。右下の「登録する」から、作者名やタイトルを登録してください。",
    Modifier.padding(20.dp),
    color = K.sub,
    fontSize = 14.sp,
)

// 一覧の並び順の切り替え
@Composable
private fun SortSegment(
    newFirst: Boolean,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit,
) {
    // Two equal-width tabs sit inside a bordered 36dp pill. The selected tab gets a Surface2
    // background and bold text.
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(shape)
            .background(K.surface)
            .border(1.dp, K.line, shape)
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // false selects the manual order and true selects the attention order, matching how
        // WatchListScreen reads newFirst.
        listOf(false to "自分の順", true to "新刊・未購入が先").forEach { (isNew, label) ->
            val selected = isNew == newFirst
            // Tapping the tab that is already selected does nothing, so onChange fires only on a
            // real change. Role.Tab and the selected semantics expose the state to accessibility
            // services.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) K.surface2 else Color.Transparent)
                    .clickable(role = Role.Tab) { if (!selected) onChange(isNew) }
                    .semantics { this.selected = selected },
                Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) K.text else K.sub,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

// ===== 登録カード =====
@Composable
fun WatchCard(watch: Watch, modifier: Modifier = Modifier, unbought: Int = 0) {
    // The card is tinted with a gradient from the accent colour to Surface. The accent is the
    // fixed pink when nothing is upcoming, and Amber2 otherwise.
    val shape = RoundedCornerShape(18.dp)
    val accent = if (watch.upcoming.isEmpty()) Color(0xFF8E5572) else K.amber2
    // next and last take the first entry of upcoming and released, in whatever order Watch
    // supplies them.
    val next = watch.upcoming.firstOrNull()
    val last = watch.released.firstOrNull()

    // The first matching case wins. An error is shown only when there are no books at all, so a
    // watch with books and an error still shows its next or last date. Not-yet-checked comes after
    // both dates. Nothing-found is the final case.
    val caption = when {
        watch.lastError != null && watch.books.isEmpty() -> watch.lastError
        next != null -> {
            // When daysUntil returns null, the caption reads "あと0日" because of the ?: 0 fallback.
            val days = SalesDate.daysUntil(next.book.salesDateValue)
            "次の配信 ${SalesDate.short(next.book.salesDateValue)}・あと${days ?: 0}日"
        }
        last != null -> SalesDate.short(last.book.salesDateValue) + " に配信されました"
        watch.lastChecked == null -> "確認しています…"
        else -> "本が見つかりませんでした"
    }

    Row(
        modifier
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(accent.copy(alpha = 0.22f), K.surface),
                ),
            )
            .border(1.dp, K.line, shape)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 先頭3冊の表紙
        CoverStack(watch.sortedBooks.take(3).map { it.book })
        // The fixed spacing between the covers and the text column keeps them apart.
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all leftover width, leaving the new-count circle its
        // fixed 40dp.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the remaining row width and is cut with an ellipsis, so the tag
                // and badge stay visible.
                Text(
                    watch.displayName,
                    modifier = Modifier.weight(1f),
                    color = K.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(6.dp))
                TagLabel(watch.kindLabel)
                // The badge appears only for a positive count, so the default of 0 hides it.
                if (unbought > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "未購入 $unbought",
                        color = K.amber,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        modifier = Modifier
                            .border(1.dp, K.amber, RoundedCornerShape(50))
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                    )
                }
            }
            // The caption uses the warm highlight colour only when there is an upcoming book.
            // Errors and other states use Sub.
            Text(
                caption,
                color = if (next == null) K.sub else Color(0xFFE8D5B5),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // 新刊の数（新刊があればアンバーの丸）
        Spacer(Modifier.width(4.dp))
        // The count is always drawn, including 0. Only the amber fill and the text colour depend
        // on it being positive.
        val newCount = watch.newCount
        Column(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (newCount > 0) K.amber else Color.Transparent),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // OnAmber is used on the filled circle and Dim on the transparent one, so both number
            // and label stay readable.
            val tint = if (newCount > 0) K.onAmber else K.dim
            Text(
                newCount.toString(),
                lineHeight = 20.sp,
                style = K.displayStyle(20.sp, tint),
            )
            Text(
                "新刊",
                color = tint,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 9.sp,
            )
        }
    }
}

// ===== 登録の詳細 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchDetailScreen(
    watch: Watch,
    data: AppData,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpen: (Book) -> Unit,
) {
    // The context is captured here because refreshWatch is called from a coroutine, outside
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both values are owned by this screen and written only through the setter lambdas handed to
    // refreshWatch.
    var refreshing by remember { mutableStateOf(false) }
    var refreshError by remember { mutableStateOf<String?>(null) }

    // Back always calls onBack, with no intermediate state to close first.
    BackHandler(onBack = onBack)

    // The indicator follows the refreshing flag, which only refreshWatch changes through its
    // callback.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch { refreshWatch(watch, context, { refreshing = it }, { refreshError = it }) }
        },
        modifier = Modifier.fillMaxSize().background(K.bg),
    ) {
        // All sections share one non-lazy scrolling column, so every book row is composed at once.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 頭部（ぼかし背景・戻る・編集・タイトル・件数・検索条件）
            Box {
                // The backdrop uses the first sorted book's cover, and null when there are no
                // books. It is 460dp tall, sitting behind the header.
                AmbientBackdrop(watch.sortedBooks.firstOrNull()?.book, 460.dp)
                // Status-bar padding applies only to the controls, so the backdrop still extends
                // behind the status bar.
                Column(Modifier.statusBarsPadding()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The back control has a 44dp minimum height so it is a comfortable touch
                        // target.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(role = Role.Button, onClick = onBack)
                                .defaultMinSize(minHeight = 44.dp)
                                .padding(end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = K.text)
                            Text("登録", color = K.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp))
                        }
                        // The weighted spacer pushes the edit button to the end of the row.
                        Spacer(Modifier.weight(1f))
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.1f))
                                .clickable(role = Role.Button, onClick = onEdit)
                                .height(34.dp)
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Edit, null, modifier = Modifier.size(15.dp), tint = K.text)
                            Text("条件を編集", color = K.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 5.dp))
                        }
                    }

                    // The title block holds the kind label, a name of up to two lines, counts and
                    // chips.
                    Column(Modifier.padding(horizontal = 20.dp).padding(top = 10.dp)) {
                        Text(watch.kindLabel, color = K.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(
                            watch.displayName,
                            color = K.text,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 40.sp,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                        // The three counts are total books, upcoming books and new books.
                        Row(
                            Modifier.padding(top = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(22.dp),
                        ) {
                            Stat(watch.books.size.toString(), "冊")
                            Stat(watch.upcoming.size.toString(), "配信予定")
                            Stat(watch.newCount.toString(), "新刊")
                        }
                        // 検索条件
                        Row(
                            Modifier
                                .padding(top = 10.dp)
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The author chip is omitted when empty. The title chip always shows,
                            // and says no title was given when it is empty.
                            if (watch.author.isNotEmpty()) Chip("作者「${watch.author}」")
                            // タイトルは未指定でも表示する
                            Chip(if (watch.title.isEmpty()) "タイトル 指定なし" else "タイトル「${watch.title}」")
                            Chip("電子書籍")
                        }
                    }
                }
            }

            // The error stays on screen until refreshWatch reports a new value through its
            // callback.
            refreshError?.let { Text(it, color = K.amber2, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp).padding(top = 10.dp)) }

            // 配信予定
            val upcoming = watch.upcoming
            // Each section, title included, is skipped when its list is empty.
            if (upcoming.isNotEmpty()) {
                SectionTitle("配信予定", "${upcoming.size}冊", Modifier.padding(top = 24.dp))
                Column(
                    Modifier.padding(horizontal = 16.dp).padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row is tagged "book:<itemNumber>", the same prefixed-key style the list
                    // uses with "watch:". Upcoming rows always pass true as BookRow's third
                    // argument, while released rows pass their own isUnseen.
                    upcoming.forEach { rec ->
                        BookRow(
                            rec.book,
                            Modifier
                                .revealKey("book:${rec.book.itemNumber}")
                                .clickable { onOpen(rec.book) },
                            true,
                            priceOverride = { RecordSaveButton(rec, data)() },
                        )
                    }
                }
            }

            // 配信済み
            val released = watch.released
            if (released.isNotEmpty()) {
                SectionTitle("配信済み", "${released.size}冊", Modifier.padding(top = 24.dp))
                Column(
                    Modifier.padding(horizontal = 16.dp).padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Released rows mirror the upcoming ones except for the unseen flag taken from
                    // each record.
                    released.forEach { rec ->
                        BookRow(
                            rec.book,
                            Modifier
                                .revealKey("book:${rec.book.itemNumber}")
                                .clickable { onOpen(rec.book) },
                            showNewBadge = rec.isUnseen,
                            priceOverride = { RecordSaveButton(rec, data)() },
                        )
                    }
                }
            }

            // This message depends only on books being empty, so it shows with both sections
            // absent.
            if (watch.books.isEmpty()) {
                Text(
                    "この条件では、まだ本が見つかっていません。条件を直すか、少し待ってから確認してください。",
                    color = K.sub,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(20.dp),
                )
            }

            // The footer is always shown at the bottom of the scroll, whatever the book lists
            // contain.
            Text(
                "本を押すと詳しい情報が開きます　Supported by Rakuten Developers",
                color = K.sub,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 28.dp),
            )
        }
    }
}

@Composable
internal fun SaveButton(book: Book, data: AppData) {
    // The saved state is read from data on each composition. The icon and description switch with
    // it, and toggleSavedBook runs in this button's own scope.
    val scope = rememberCoroutineScope()
    val saved = data.isSaved(book.itemNumber)
    // 「あとで買う」への出し入れ
    CircleIconButton(
        icon = if (saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
        label = if (saved) "あとで買うから外す" else "あとで買うに入れる",
        filled = saved,
    ) { scope.launch { toggleSavedBook(book) } }
}

@Composable
private fun Stat(value: String, label: String) {
    // The number sits above its label, with a tight line height so stats stay compact.
    Column {
        Text(value, lineHeight = 32.sp, style = K.displayStyle(30.sp))
        Text(label, color = K.sub, fontSize = 10.5.sp)
    }
}

@Composable
private fun Chip(text: String) {
    // The chip is a fixed-height, single-line pill. Long text widens it, and the parent row
    // scrolls sideways to fit.
    Box(
        Modifier
            .height(30.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, K.line, RoundedCornerShape(50))
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFFDCDCE4), fontSize = 12.sp, maxLines = 1)
    }
}
