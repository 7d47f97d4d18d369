/*
 * Draws two Compose screens over AppData: a list of series and the detail of one series. Both
 * screens build their groups from the books in data.uniqueRecords and from data.progress using
 * SeriesGroups. A volume counts as new when its item number belongs to an unseen book in some
 * watch, as computed by freshIds. Either screen can hide a series through HideSeriesDialog and
 * hideSeriesAndClear or hideSeriesAndBack, and detail rows mark volumes as owned through
 * setSeriesVolumeOwned. In the list, each card's swipe state and the shared `hiding` value drive
 * each other: a full left swipe or a long press opens the dialog, and closing the dialog snaps the
 * card back.
 */
package gartario.app.kobo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.SalesDate
import gartario.app.kobo.data.Series
import gartario.app.kobo.data.SeriesGroups

// シリーズ一覧とシリーズ詳細。

/** まだ見ていない（新しく見つかった）巻のID。 */
private fun freshIds(data: AppData): Set<String> =
    data.watches.flatMap { it.books }.filter { it.isUnseen }.map { it.book.itemNumber }.toSet()

/** 本棚の本からシリーズの一覧を作る（並び順は SeriesGroups.ordered に従う）。 */
private fun seriesGroups(data: AppData): List<SeriesGroups.Group> =
    SeriesGroups.ordered(data.uniqueRecords.map { it.book }, data.progress, freshIds(data))

/**
 * Returns Series.volumeText without a trailing "巻", for places where the unit appears in a
 * separate label. Text that doesn't end in "巻" passes through unchanged.
 */
private fun bare(v: Double): String = Series.volumeText(v).removeSuffix("巻")

// ── シリーズ一覧 ────────────────────────────────────────────────────────────

@Composable
fun SeriesListScreen(
    data: AppData,
    onOpenSeries: (String) -> Unit,
) {
    // Click handlers are not composable contexts, so suspend calls such as swipe.reset and
    // hideSeriesAndClear are launched in this scope.
    val scope = rememberCoroutineScope()
    // Keyed on `data`, so the unseen set and the grouping are rebuilt only when a different
    // AppData instance arrives.
    val newIds = remember(data) { freshIds(data) }
    val groups = remember(data) { seriesGroups(data) }

    // 一覧から消すかを確認中のシリーズ。確定せず閉じたら、出しっぱなしのスワイプを戻す。
    val hidingState = remember { mutableStateOf<SeriesGroups.Group?>(null) }
    var hiding by hidingState

    // statusBarsPadding comes after verticalScroll, so it pads the scrolled content and the top
    // inset scrolls away with the heading.
    Column(
        Modifier.fillMaxSize().background(K.bg).verticalScroll(rememberScrollState())
            .statusBarsPadding(),
    ) {
        // 見出し（未購入の巻数とシリーズ数）
        Column(Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 14.dp)) {
            ScreenTitle("シリーズ")
            // Sums the unbought volumes across all groups. With groups holding 2, 0 and 1
            // unbought, the summary is "まだ買っていない巻 3冊・3シリーズ". When nothing is unbought, only the
            // series count, such as "3シリーズ", is shown.
            val unbought = groups.sumOf { it.unbought.size }
            val summary = buildString {
                if (unbought > 0) append("まだ買っていない巻 ").append(unbought).append("冊・")
                append(groups.size).append("シリーズ")
            }
            Text(summary, color = Color(0xFFCFCFD8), fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 5.dp))
        }

        // The hint replaces the cards only visually. The card column below still composes with no
        // children, and the summary above still reads "0シリーズ".
        if (groups.isEmpty()) {
            Text(
                "登録した作家の本に、2巻以上あるシリーズが見つかると、ここにまとまります。",
                modifier = Modifier.padding(20.dp),
                color = K.sub, fontSize = 14.sp,
            )
        }

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (g in groups) {
                // key(g.key) binds each card's remembered swipe state and effects to its series
                // key. Without it, a removed or reordered group could pass its swipe offset to a
                // different series.
                key(g.key) {
                    val swipe = rememberSwipeToDismissBoxState()
                    // 左へ端までスワイプしたら確認ダイアログを出す。
                    LaunchedEffect(swipe.currentValue) {
                        // Reruns whenever the settled value changes. Reaching EndToStart stores
                        // this group in `hiding`, which shows the dialog at the bottom of the
                        // screen.
                        if (swipe.currentValue == SwipeToDismissBoxValue.EndToStart) hiding = g
                    }
                    // 確認が別のシリーズに移ったか閉じられたら、スワイプを戻す。
                    LaunchedEffect(hiding) {
                        // Runs in every card whenever `hiding` changes. Any card that is not the
                        // one under confirmation and is not Settled gets reset. After cancel or
                        // confirm, `hiding` becomes null, so the swiped card also returns.
                        if (hiding?.key != g.key && swipe.currentValue != SwipeToDismissBoxValue.Settled) swipe.reset()
                    }
                    // 左へのスワイプのときだけ背景を描く。
                    SwipeToDismissBox(state = swipe, enableDismissFromStartToEnd = false, backgroundContent = {
                        if (swipe.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                            // The red hide background is drawn only while the drag direction is
                            // EndToStart. The start-to-end swipe is disabled above.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(Color(0xFFE5484D))
                                    .padding(horizontal = 22.dp),
                                contentAlignment = Alignment.CenterEnd,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Filled.VisibilityOff, null, Modifier.size(20.dp), Color.White)
                                    Text("一覧から消す", color = Color.White, fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
                                }
                            }
                        }
                    }) {
                        // SeriesListItemContent counts this group's volumes in the unseen set
                        // (newIds) and hands that count to SeriesCard as `recent`, which drives
                        // the new badge and border emphasis.
                        SeriesListItemContent(g, newIds, swipe, onOpenSeries, scope, hidingState)
                    }
                }
            }
        }
        // Leaves empty space below the last card so it doesn't end flush with the screen edge.
        Spacer(Modifier.height(40.dp))
    }

    // The dialog stays up as long as `hiding` holds a group.
    hiding?.let { g ->
        HideSeriesDialog(
            name = g.name,
            onDismiss = { hiding = null },
            onConfirm = {
                scope.launch {
                    // `hiding` is cleared only after hideSeries returns, so the dialog stays open
                    // while the store updates. Clearing it then triggers the reset effect in the
                    // cards.
                    hideSeriesAndClear(g, hidingState)
                }
            },
        )
    }
}

/** 一覧から消していいかの確認。 */
@Composable
fun HideSeriesDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Both the outside tap or back gesture and the "やめる" button go to onDismiss. Only "消す" calls
    // onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("消す", color = K.amber, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("やめる", color = K.sub) }
        },
        title = { Text("「$name」を一覧から消しますか？") },
        text = {
            Text(
                "本棚の本や既読の管理はそのままです。あとから「作家」タブで作家を削除して追加し直すと、同じ本が集計し直されて戻ってきます。",
                color = K.sub,
            )
        },
        containerColor = K.surface2,
    )
}

/**
 * シリーズ1つぶんのカード。modifier はカードの外側、inner はふちの内側（余白の外）にかかる。
 */
@Composable
fun SeriesCard(
    group: SeriesGroups.Group,
    recent: Int,
    inner: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for both the clip and the border so their corners line up.
    val shape = RoundedCornerShape(18.dp)
    val hasUnbought = group.unbought.isNotEmpty()
    // Modifier order matters here. The caller's modifier wraps everything, then come the clip,
    // gradient and border, then `inner`, so a clickable in `inner` covers the area inside the
    // border. The 14dp padding is applied last, inside that click area.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        (if (hasUnbought) K.amber2 else Color(0xFF8E5572)).copy(alpha = .18f),
                        K.surface,
                    )
                )
            )
            .border(
                if (recent > 0) 1.5.dp else 1.dp,
                when {
                    // Border precedence: new volumes win with a 1.5dp solid amber border.
                    // Otherwise unbought volumes give a faint amber 1dp border, and otherwise the
                    // plain line color is used.
                    recent > 0 -> K.amber
                    hasUnbought -> K.amber.copy(alpha = .4f)
                    else -> K.line
                },
                shape,
            )
            .then(inner)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 最初の3巻の表紙を重ねて出す。
        CoverStack(group.volumes.take(3).map { it.book })
        // CoverStack above receives at most the first three volumes' books, in group.volumes
        // order.
        Spacer(Modifier.width(14.dp))

        // weight(1f) gives the text column the remaining width, so the 44dp count circle at the
        // end keeps its size and long names ellipsize instead.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (recent > 0) {
                    NewBadge("新刊 ${recent}冊")
                    Spacer(Modifier.width(6.dp))
                }
                Text(group.name, color = K.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // When the group has no latest volume, 0.0 is passed to volumeText.
            Text(
                "${group.author}・最新 ${Series.volumeText(group.latest?.number ?: 0.0)}",
                color = K.sub, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                seriesStatusText(group),
                color = if (hasUnbought) K.amber else K.ticketSub,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        Spacer(Modifier.width(4.dp))
        // The amber circle showing the unbought count appears only when at least one volume is
        // unbought.
        if (hasUnbought) {
            Column(
                Modifier.size(44.dp).clip(CircleShape).background(K.amber),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(group.unbought.size.toString(), lineHeight = 20.sp,
                    style = K.displayStyle(20.sp, K.onAmber))
                Text("未購入", color = K.onAmber, fontSize = 8.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 9.sp)
            }
        }
    }
}

/**
 * Picks one of four lines. With no owned mark, it asks the user to mark volumes. With unbought
 * volumes, it lists them in the reverse of group.unbought's order. With none unbought but some
 * upcoming, it gives the last upcoming volume's date. Otherwise it says the set is complete.
 */
fun seriesStatusText(g: SeriesGroups.Group): String {
    val owned = g.owned ?: return "買った巻に印をつけると、未購入が分かります"
    if (g.unbought.isNotEmpty()) {
        // 未購入の巻を逆順に並べる。
        val list = g.unbought.reversed().joinToString("・") { Series.volumeText(it.number) }
        return "${Series.volumeText(owned)}まで購入・未購入 $list"
    }
    // Uses the last entry of group.upcoming, so the date shown depends on the order SeriesGroups
    // gives that list.
    g.upcoming.lastOrNull()?.let { up ->
        return "${Series.volumeText(owned)}まで購入・次は${SalesDate.short(up.book.salesDateValue)}配信"
    }
    return "${Series.volumeText(owned)}まで購入・全部そろっています"
}

// ── シリーズ詳細 ────────────────────────────────────────────────────────────

@Composable
fun SeriesDetailScreen(
    seriesKey: String,
    data: AppData,
    onBack: () -> Unit,
    onOpen: (Book) -> Unit,
    title: String = "シリーズ",
) {
    // Routes the system back gesture to the same callback as the on-screen back arrow.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val newIds = remember(data) { freshIds(data) }
    // Calls SeriesGroups.groups with true as the third argument rather than ordered. The result is
    // null when no group has this key, and it is recomputed only when `data` or `seriesKey`
    // changes.
    val group = remember(data, seriesKey) {
        SeriesGroups.groups(data.uniqueRecords.map { it.book }, data.progress, true)
            .firstOrNull { it.key == seriesKey }
    }
    // Read on every composition from progress. A hidden series still opens here, but without the
    // hide button.
    val hidden = data.progress.any { it.key == seriesKey && it.hidden }
    var confirming by remember { mutableStateOf(false) }

    // The dialog needs a non-null group. Confirming closes the dialog first, then navigates back
    // only after hideSeries has finished.
    if (confirming && group != null) {
        HideSeriesDialog(
            name = group.name,
            onDismiss = { confirming = false },
            onConfirm = {
                confirming = false
                scope.launch {
                    hideSeriesAndBack(group, onBack)
                }
            },
        )
    }

    // This outer column has no status bar padding, so the backdrop can extend under the status
    // bar. The inset is applied to the inner column instead.
    Column(
        Modifier.fillMaxSize().background(K.bg).verticalScroll(rememberScrollState()),
    ) {
        // 最新巻の表紙を背景に敷き、その上に見出しと各巻を重ねる。
        Box {
            // Receives the latest volume's book, or null when the group is missing or has no
            // latest volume.
            AmbientBackdrop(group?.latest?.book, 440.dp)
            Column(Modifier.statusBarsPadding()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The minimum height of 44dp keeps the back row a comfortable touch target
                    // even with short title text.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button, onClick = onBack)
                            .defaultMinSize(minHeight = 44.dp)
                            .padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = K.text)
                        Text(
                            title,
                            color = K.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // The hide button appears only for an existing series that is not already
                    // hidden.
                    if (group != null && !hidden) {
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = .1f))
                                .clickable(role = Role.Button) { confirming = true }
                                .height(34.dp)
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.VisibilityOff, null, Modifier.size(15.dp), K.text)
                            Text("一覧から消す", color = K.text, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 5.dp))
                        }
                    }
                }

                // return@Column leaves the inner column right after the header row, so the back
                // control still shows when the key matches nothing.
                if (group == null) {
                    Text("このシリーズは見つかりません。", Modifier.padding(20.dp), color = K.sub, fontSize = 14.sp)
                    return@Column
                }

                Column(Modifier.padding(horizontal = 20.dp)) {
                    Text(group.author, color = K.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp))
                    Text(group.name, color = K.text, fontSize = 30.sp, fontWeight = FontWeight.Black,
                        lineHeight = 36.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 4.dp))

                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                        // Shows the latest number without its unit, built from 0.0 when there is
                        // no latest volume. The owned stat shows "—" until some volume is marked
                        // owned.
                        SeriesStat(bare(group.latest?.number ?: 0.0), "最新巻")
                        SeriesStat(group.owned?.let { bare(it) } ?: "—", "巻まで購入")
                        SeriesStat(group.unbought.size.toString(), "未購入")
                        if (group.unboughtTotal > 0) {
                            // Appears only when the total is positive. The Japanese integer format
                            // adds grouping, so 1980 becomes "¥1,980".
                            SeriesStat("¥" + NumberFormat.getIntegerInstance(Locale.JAPAN)
                                .format(group.unboughtTotal), "未購入の合計")
                        }
                    }

                    Text(
                        "巻の右の印を押すと「そこまで買った」になります。新しい巻が出ると、まだ買っていない巻として上に並びます。",
                        color = K.sub, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                }

                // The volume rows sit in their own column with tighter padding, laid out in
                // group.volumes order.
                Column(
                    Modifier.padding(horizontal = 16.dp).padding(top = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are not wrapped in key(), so Compose matches them by position in
                    // group.volumes.
                    for (vol in group.volumes) {
                        val isNewVol = vol.id in newIds
                        // The toggle writes SeriesGroups.toggleTarget: this row's number, or the
                        // next lower volume when this row is the mark. The row's look changes only
                        // when new `data` arrives.
                        VolumeRow(
                            group = group,
                            volume = vol,
                            isNew = isNewVol,
                            onClick = { onOpen(vol.book) },
                            onToggle = { scope.launch { setSeriesVolumeOwned(group, vol) } },
                        )
                    }
                }

                // Attribution text placed at the very bottom of the detail list.
                Text(
                    "Supported by Rakuten Developers",
                    color = K.sub, fontSize = 11.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                )
            }
        }
    }
}

/**
 * Shows a large number above a small label. It is used for the stats row in the detail header.
 */
@Composable
private fun SeriesStat(value: String, label: String) {
    Column {
        Text(value, lineHeight = 30.sp, style = K.displayStyle(28.sp))
        Text(label, color = K.sub, fontSize = 10.5.sp)
    }
}

/**
 * シリーズ詳細の1巻ぶんの行。右の印を押すと、その巻まで買ったことにする。
 */
@Composable
private fun VolumeRow(
    group: SeriesGroups.Group,
    volume: SeriesGroups.Volume,
    isNew: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    // Ownership comes from group.isOwned. isUnbought below additionally requires that the volume
    // is released and that some owned mark exists.
    val owned = group.isOwned(volume)
    val isUpcoming = volume.book.isUpcoming
    // 買った巻の印はあるが、この巻はまだ買っていない（配信済み）。
    val isUnbought = !owned && !isUpcoming && group.owned != null
    // The same shape is shared by the clip and the border.
    val shape = RoundedCornerShape(14.dp)
    // The row uses the plain surface unless the volume is new or unbought. New rows get a stronger
    // amber tint (.16) than unbought ones (.1), and new rows also win the border choice.
    Row(
        Modifier
            .revealKey("book:" + volume.book.itemNumber)
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (!isNew && !isUnbought) K.surface
                else K.amber.copy(alpha = if (isNew) .16f else .1f)
            )
            .border(
                if (isNew) 1.5.dp else 1.dp,
                if (isNew) K.amber else if (isUnbought) K.amber.copy(alpha = .45f) else K.line,
                shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 6.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The volume number is amber for unbought, grey for owned, and normal text otherwise.
        Text(bare(volume.number), Modifier.width(44.dp),
            textAlign = TextAlign.Center, maxLines = 1,
            style = K.displayStyle(26.sp, if (isUnbought) K.amber else if (owned) K.sub else K.text))
        Spacer(Modifier.width(12.dp))
        // Covers of owned volumes are dimmed to 55% opacity.
        CoverView(volume.book, 42.dp, Modifier.alpha(if (owned) .55f else 1f), 3.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(volume.book.displayTitle, color = if (owned) K.sub else K.text,
                fontSize = 13.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                if (isNew) {
                    NewBadge("新刊")
                    Spacer(Modifier.width(6.dp))
                }
                val highlight = isUnbought || isUpcoming
                // Label precedence is owned, then upcoming, then unbought. "配信中" remains for
                // released, unowned volumes while the group has no owned mark.
                val statusLabel = when {
                    owned -> "購入済み"
                    isUpcoming -> "配信予定"
                    isUnbought -> "未購入"
                    else -> "配信中"
                }
                Text(statusLabel,
                    Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (highlight) K.amber else Color.White.copy(alpha = .08f))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = if (highlight) K.onAmber else K.sub,
                    fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                Spacer(Modifier.width(6.dp))
                // Upcoming volumes show the date and the days left, with a null from daysUntil
                // shown as 0. Released volumes show the date and the price.
                Text(
                    if (isUpcoming) "${SalesDate.short(volume.book.salesDateValue)}・あと${SalesDate.daysUntil(volume.book.salesDateValue) ?: 0}日"
                    else "${SalesDate.short(volume.book.salesDateValue)}・${volume.book.priceText}",
                    color = K.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(4.dp))
        // Used as the accessibility description because the icon below has no description of its
        // own.
        val toggleLabel = Series.volumeText(volume.number) + if (owned) "は購入済み" else "まで買った"
        // For upcoming volumes the toggle is disabled and drawn at 30% opacity, so only released
        // volumes can be marked.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(enabled = !isUpcoming, role = Role.Button, onClick = onToggle)
                .semantics { contentDescription = toggleLabel }
                .alpha(if (isUpcoming) .3f else 1f),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is a filled amber check when owned and an outlined grey circle otherwise.
            Icon(if (owned) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
                Modifier.size(24.dp), if (owned) K.amber else K.sub)
        }
    }
}

/**
 * スワイプが止まっていて、ずれも残っていないか。
 */
fun SwipeToDismissBoxState.isAtRest(): Boolean =
    currentValue == SwipeToDismissBoxValue.Settled &&
        targetValue == SwipeToDismissBoxValue.Settled &&
        abs(runCatching { requireOffset() }.getOrDefault(0f)) < 1f
