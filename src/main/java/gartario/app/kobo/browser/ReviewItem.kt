/*
 * Draws one picker row for the candidate at an index: a checkbox, the name with its count, and an
 * extra label for registered entries. Clicks are handled by the row through a remembered
 * CheckboxToggle, while the Checkbox only shows state, so each tap has a single path. Registered
 * candidates cannot be toggled and are dimmed.
 */
package gartario.app.kobo.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.app.kobo.data.ImportPlan
import gartario.app.kobo.ui.K

// ピッカーの1行。登録済みはチェック不可で薄く表示し、「登録済み」の印を出す。
internal class ReviewItem(
    private val items: List<ImportPlan.Candidate>,
    private val activity: ImportActivity,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val candidate = items[index]
        // A registered candidate always shows as unchecked, even if its name is in checked.
        val isChecked = !candidate.registered && candidate.name in activity.checked
        // Keyed on isChecked, so each toggle causes a new CheckboxToggle with the new state; an
        // unchecked row's toggle adds the name, then the redrawn row's toggle removes it.
        val toggle = remember(isChecked, activity, candidate) { CheckboxToggle(isChecked, activity, candidate) }
        // Clip comes before clickable so the ripple stays inside the rounded corners; registered
        // rows are drawn at 0.45 alpha.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable(enabled = !candidate.registered, role = Role.Checkbox, onClick = toggle)
                .alpha(if (candidate.registered) 0.45f else 1f).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null the box takes no clicks of its own, and the row's click
            // drives it.
            Checkbox(
                checked = isChecked, onCheckedChange = null, enabled = !candidate.registered,
                modifier = Modifier.padding(12.dp),
                colors = CheckboxDefaults.colors(checkedColor = K.amber, uncheckedColor = K.sub, checkmarkColor = K.onAmber),
            )
            val registered = "\u767b\u9332\u6e08\u307f"
            // weight(1f) gives the name the leftover width and cuts it to one line with an
            // ellipsis, keeping room for the label.
            Text(
                text = candidate.name + "（${candidate.count}冊）", color = K.text, fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f),
            )
            if (candidate.registered) {
                Text(registered, color = K.sub, fontSize = 11.sp,
                    modifier = Modifier.padding(end = 8.dp))
            }
        }
    }
}
