/*
 * Renders a single card with a heading row, a one-line summary, numbered step rows built from a
 * list, and a full-width button. The card holds no state of its own, and its only interaction is
 * passing the button press to the caller's onImport.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
