/*
 * Composable placeholder: a centred column holding a decorative icon, a bold title and a smaller
 * hint.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalMovies
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
