package com.calnenor.toolbox.desktop

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.R
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.system.CalnenorWidget
import com.calnenor.toolbox.system.Launcher
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home-screen widget, the launcher-icon presets and the desktop screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DesktopTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun enabledKeys() = Launcher.presets.filter { Launcher.enabledState(ctx, it) }.map { it.key }

    @Test fun desktopScreenOpensFromMineAndSwitchesTheIcon() {
        rule.runOnUiThread { Nav.select(3); Nav.toRoot() }
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
        rule.waitForIdle()
        rule.onAllNodes(hasClickAction())
            .filter(!hasText("‹", substring = true) and !hasText("外观", substring = true)).onFirst().performClick()
        rule.waitForIdle()
        assertEquals(Route.Desktop, Nav.stack.last())
        assertEquals(1, rule.onAllNodesWithText("使用中").fetchSemanticsNodes().size)
        assertEquals(4, rule.onAllNodesWithText("用这套").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("用这套")[2].performClick()
        rule.waitForIdle()
        assertEquals(listOf("nj4"), enabledKeys())
    }

    @Test fun presetsSwitchAliasesAndOneAlwaysStaysEnabled() {
        assertEquals(listOf("nj1"), enabledKeys())
        Launcher.setActive(ctx, "nj3")
        assertEquals(listOf("nj3"), enabledKeys())
        Launcher.presets.forEach {
            ctx.packageManager.setComponentEnabledSetting(
                ComponentName(ctx, it.alias), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0,
            )
        }
        Launcher.ensureOneEnabled(ctx)
        assertEquals(listOf(Launcher.DEFAULT_KEY), enabledKeys())
    }

    @Test fun widgetShowsTheToolCountsAndACustomShortcutIsPinnedByName() {
        val mgr = AppWidgetManager.getInstance(ctx)
        val id = shadowOf(mgr).createWidget(CalnenorWidget::class.java, R.layout.widget_calnenor)
        CalnenorWidget.refreshAll(ctx)
        val view = shadowOf(mgr).getViewFor(id)
        assertEquals(ToolRegistry.liveCount.toString(), view.findViewById<TextView>(R.id.widget_count)!!.text.toString())
        assertEquals("个工具已可用 / 共 ${ToolRegistry.total} 项", view.findViewById<TextView>(R.id.widget_sub)!!.text.toString())

        assertEquals(true, Launcher.pinCustom(ctx, "  我的工具  ", null))
        val pinned = ShortcutManagerCompat.getShortcuts(ctx, ShortcutManagerCompat.FLAG_MATCH_PINNED)
        assertEquals(listOf("我的工具"), pinned.map { it.shortLabel.toString() })
    }
}
