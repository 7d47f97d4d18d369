/*
 * Renders the home screen's welcome view: a badge, a fan of three generated sample covers, a
 * headline, an explanation and two ways to start registering authors. The amber button hands
 * control to the caller through onImport. The guide card underneath opens ImportActivity directly,
 * using the Context captured during composition.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gartario.app.kobo.browser.ImportActivity

@Composable
private fun Welcome(onImport: () -> Unit) {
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
            onClick = onImport,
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
