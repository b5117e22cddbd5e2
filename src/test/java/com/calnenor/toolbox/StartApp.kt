package com.calnenor.toolbox

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app as a launcher would (CalnenorApplication, then
 * MainActivity), optionally searches (-Dscreen.query) and taps texts in turn (-Dscreen.tap=a,b), then writes
 * target/screen.png and the texts on screen to target/screen.txt. Not a test: surefire runs it
 * only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        StubServer.start()
        rule.waitForIdle()
        System.getProperty("screen.query")?.let { rule.onNodeWithTag("search").performTextInput(it) }
        System.getProperty("screen.tap")?.split(',')?.forEach { text ->
            val target = hasText(text) and hasClickAction() and !hasSetTextAction()
            rule.waitUntil(5_000) { rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(target)[0].performClick()
            rule.waitForIdle()
        }
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        val bmp = ToolDriver(rule).windowBitmap()
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File("target/screen.txt").writeText(texts.joinToString("\n") + "\n")
    }
}
