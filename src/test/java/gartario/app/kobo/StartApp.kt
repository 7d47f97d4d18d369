/*
 * The start command (mvn -B test -Dtest=StartApp; the plain test run skips it): Robolectric starts
 * the manifest's KoboApp and MainActivity as a user's launch does, with the Rakuten stand-in from
 * stubs/ on loopback, lets it settle, writes target/start/home.png and prints the screen's texts.
 * It asserts nothing.
 */
package gartario.app.kobo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createEmptyComposeRule()

    /**
     * Android creates the manifest's providers (androidx.startup: WorkManager and the other
     * initializers) as the app starts; Robolectric leaves that to the caller. It runs before the
     * Compose rule first idles the main looper, where KoboApp's startup job waits.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<KoboApp>().contentResolver
                .acquireContentProviderClient("gartario.app.kobo.androidx-startup")?.close()
        }
    }).around(compose)

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start").mkdirs()
                File("target/start/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    companion object {
        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
