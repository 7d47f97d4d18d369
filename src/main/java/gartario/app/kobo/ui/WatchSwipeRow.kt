/*
 * Draws one watch row inside a row scope: a card that opens the watch on tap and, in editing mode,
 * a delete button on its left and up/down reorder buttons on its right. The caller's MutableState
 * holders carry the shared state. editing shows the extra buttons and turns off card taps,
 * deleting receives the watch picked for deletion, and swipeDeleting is cleared when a swiped-open
 * row is tapped. The card's unbought count comes from the map by watch id and falls back to 0 when
 * the id is missing.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch

/**
 * 1 行ぶんの登録カード（スワイプで削除を出す行の中身。タップで登録を開く＋編集モードの削除・並び替えボタン）。
 */
@Composable
fun RowScope.WatchSwipeRow(
    watch: Watch,
    swipe: SwipeToDismissBoxState,
    onOpenWatch: (String) -> Unit,
    scope: CoroutineScope,
    unbought: Map<String, Int>,
    editing: MutableState<Boolean>,
    deleting: MutableState<Watch?>,
    swipeDeleting: MutableState<Watch?>,
    watches: List<Watch>,
) {
    Row(
        modifier = Modifier.background(K.bg).padding(horizontal = 16.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 編集モード: 左端の削除ボタン
        if (editing.value) {
            // The button only stores this watch in deleting and leaves the deletion to whoever
            // reads that state; remember keyed on watch keeps the same lambda across
            // recompositions.
            CircleIconButton(
                icon = Icons.Filled.Delete,
                label = "${watch.displayName}の登録を消す",
                onClick = remember(watch) { { deleting.value = watch } }
            )
            Spacer(Modifier.width(8.dp))
        }
        // カード本体（タップで登録を開く）。タップは remember で安定化。
        WatchCard(
            watch,
            modifier = Modifier
                .weight(1f)
                .clickable(
                    enabled = !editing.value,
                    onClick = remember(swipe, onOpenWatch, watch, scope) {
                        {
                            // スワイプで削除ボタンを開いた行はタップで閉じるだけ（行へ飛ばない）
                            if (swipe.isAtRest()) {
                                // The watch opens only when the swipe state is at rest, so a tap
                                // on a row with its delete action showing never navigates.
                                onOpenWatch(watch.id)
                            } else {
                                // On a swiped-open row, swipeDeleting is cleared at once, and the
                                // suspend reset then animates the row closed in the given scope.
                                swipeDeleting.value = null
                                scope.launch { swipe.reset() }
                            }
                        }
                    }
                ),
            unbought = unbought[watch.id] ?: 0
        )
        // 編集モードの並び替え: カード右に上下ボタン（前後を入れ替える）
        if (editing.value) {
            Column(
                modifier = Modifier.padding(start = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Moves the watch by an offset of -1 through Repo.move. The button is disabled
                // when this watch equals the list's first element under !=.
                CircleIconButton(
                    icon = Icons.Filled.KeyboardArrowUp,
                    label = "上へ",
                    onClick = remember(scope, watch) { { scope.launch { Repo.move(watch.id, -1) } } },
                    enabled = watch != watches.first()
                )
                Spacer(Modifier.height(6.dp))
                // Same as the up button but with offset +1, and it is disabled for the list's last
                // element.
                CircleIconButton(
                    icon = Icons.Filled.KeyboardArrowDown,
                    label = "下へ",
                    onClick = remember(scope, watch) { { scope.launch { Repo.move(watch.id, 1) } } },
                    enabled = watch != watches.last()
                )
            }
        }
    }
}
