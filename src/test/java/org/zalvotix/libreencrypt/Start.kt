/*
 * The app's start in its host, Robolectric: builds App, launches MainActivity, prints the text on
 * the home screen and writes a screenshot to target/start.png. Run: mvn -B test -Dtest=Start
 */
package org.zalvotix.libreencrypt

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.libreencrypt.android.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @get:Rule val ui = createAndroidComposeRule<MainActivity>()

  @Test fun start() {
    ui.waitForIdle()
    // Walks the unmerged semantics tree depth-first, parent before children, and collects every
    // Text entry of each node, since one node can hold several.
    val texts = ui.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
      fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } + n.children.flatMap(::walk)
      walk(root)
    }
    println("Home screen:\n" + texts.joinToString("\n") { "  $it" })
    val png = File("target/start.png")
    val view = ui.activity.window.decorView
    // The bitmap takes the decor view's current size. A view not yet laid out has zero size, and
    // createBitmap throws for that.
    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // Draws on the UI thread. The NATIVE graphics mode set on the class makes the canvas hold real
    // pixels.
    ui.runOnUiThread { view.draw(Canvas(shot)) }
    // PNG is lossless, so the quality argument has no effect. The target folder must already exist
    // under the working directory.
    png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: ${png.absolutePath}")
  }
}
