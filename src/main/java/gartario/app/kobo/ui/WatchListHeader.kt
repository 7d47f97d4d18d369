/*
 * Draws the watch list's header as a lazy-list item: a title and count summary on the left, and a
 * reorder toggle on the right. It reads the shared attention and editing states and flips editing
 * when the toggle is tapped, so anything else reading that state sees the mode change.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import gartario.app.kobo.data.Watch

/**
 * The list and count are fixed when the item is built, but the two MutableState fields are read
 * during composition, so changing them recomposes this item.
 */
internal class WatchListHeader(
    val watches: List<Watch>,
    val newTotal: Int,
    val attention: MutableState<Boolean>,
    val editing: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Status-bar padding is applied first so the extra padding sits below the inset; bottom
        // alignment lines the toggle up with the summary text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(top = 8.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // タイトル欄は残りの幅をすべて使う
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ScreenTitle("登録")
                // Example: 3 watches and newTotal 2 give "3件を見張っています・新刊 2冊"; when newTotal is 0 or
                // less the suffix is dropped.
                val summary = "${watches.size}件を見張っています" +
                    if (newTotal > 0) "・新刊 ${newTotal}冊" else ""
                Text(
                    summary,
                    fontSize = 12.5.sp,
                    color = Color(0xFFCFCFD8),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
            // 編集ボタン（2件以上のとき）。表示中は出さない。
            if (!attention.value && (watches.size > 1 || editing.value)) {
                // The toggle stays visible while editing even with fewer than two watches, so
                // reorder mode can still be ended; the 44dp minimum height with vertical padding
                // enlarges the tap target.
                Text(
                    if (editing.value) "完了" else "並べ替え",
                    fontSize = 15.sp,
                    color = K.amber,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button) { editing.value = !editing.value }
                        .defaultMinSize(minHeight = 44.dp)
                        .padding(horizontal = 6.dp, vertical = 12.dp),
                )
            }
        }
    }
}
