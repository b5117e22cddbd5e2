package com.calnenor.toolbox

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import org.robolectric.Shadows.shadowOf

/**
 * Drives a tool page as a user does: opens the tool from the registry, types into its text fields
 * in order, presses its button and returns the texts that appeared on the page (the result).
 * Use with `createAndroidComposeRule<MainActivity>()` and a tall screen, e.g.
 * `@Config(qualifiers = "w411dp-h2000dp")`, so the whole tool page is laid out.
 */
class ToolDriver(private val rule: AndroidComposeTestRule<*, *>) {

    fun open(id: String) {
        val tool = requireNotNull(ToolRegistry.all.firstOrNull { it.id == id }) { "no tool $id" }
        rule.runOnUiThread { Nav.push(Route.Tool(ToolRegistry.keyOf(tool))) }
        rule.waitForIdle()
    }

    /** Fills the text fields with [values] (null keeps a field's default), presses [button], returns the new texts. */
    fun run(id: String, button: String, vararg values: String?): String {
        open(id)
        values.forEachIndexed { i, v ->
            if (v != null) rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
        }
        val before = texts()
        rule.onNode(hasText(button) and hasClickAction() and !hasSetTextAction()).performClick()
        rule.waitForIdle()
        return (texts() - before.toSet()).joinToString("\n")
    }

    /** A copy of the activity's window; the test needs `@GraphicsMode(GraphicsMode.Mode.NATIVE)`. */
    fun windowBitmap(): Bitmap {
        // Compose draws through RenderNodes, which a software Canvas cannot replay: copy the
        // window through Robolectric's hardware rendering instead.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val window = rule.activity.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return bmp
    }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
