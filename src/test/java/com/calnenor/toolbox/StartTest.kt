/*
 * Drives the real MainActivity. It picks two tools from the registry and checks that the home list
 * shows the first. It then searches for the second by title, opens it, and checks both the Nav
 * stack and the rendered page.
 */
package com.calnenor.toolbox

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: the app opens on the tools tab, a search finds a tool by title, and its page opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeListsToolsSearchFindsOneAndItsPageOpens() {
        val first = ToolRegistry.implemented.first { it.title.isNotBlank() }
        // The target's title must not be contained in the first tool's title and must be unique
        // among all tools. That way the search hides the first row and only one row matches.
        val tool = ToolRegistry.implemented.last { t ->
            t.title.isNotBlank() && !first.title.contains(t.title) && ToolRegistry.all.count { it.title == t.title } == 1
        }
        // Runs on the UI thread because Nav drives the composed screen.
        rule.runOnUiThread { Nav.select(3); Nav.toRoot() }
        // Scrolling to the first tool shows that the unfiltered home list contains it.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(first.title) and hasClickAction())
        rule.onNodeWithTag("search").performTextInput(tool.title)
        // Text fields are excluded, so the search box, which now holds the same text, is not
        // matched.
        val row = hasText(tool.title) and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(5_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        // The first tool's row must be gone once the search applies.
        rule.onNode(hasText(first.title) and hasClickAction()).assertDoesNotExist()
        rule.onNode(row).performClick()
        rule.waitForIdle()
        // The last route on the stack must be the opened tool's page, and its summary must be
        // rendered.
        assertEquals(Route.Tool(ToolRegistry.keyOf(tool)), Nav.stack.last())
        rule.onNodeWithText(tool.summary).assertExists()
    }
}
