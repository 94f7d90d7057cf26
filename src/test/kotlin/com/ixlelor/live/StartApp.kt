package com.ixlelor.live

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -q test -Dtest=StartApp`; surefire leaves it out of the plain test run):
 * starts the stand-in server, then MainActivity under Robolectric with the app's own classes,
 * prints the text the composed screen shows and writes target/start-screen.png when Robolectric's
 * native graphics can draw it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("Stand-in server: ${env.server.url}")
        println("Screen text:")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val file = File("target/start-screen.png")
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screen image: ${file.absolutePath}") }
            .onFailure { println("The screen could not be drawn here: $it") }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach(::printTexts)
    }
}
