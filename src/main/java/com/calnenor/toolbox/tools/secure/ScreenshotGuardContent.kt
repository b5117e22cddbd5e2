/*
 * Builds the body of the screenshot-guard card: a flag card that toggles the setting, then a fixed
 * explanation of what the protection covers. The toggle state is created here and handed down, so
 * this composable and SecureToolsFlagCard share one MutableState.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.ui.ResultBox

@Composable
internal fun ScreenshotGuardContent() {
    val context = LocalContext.current
    // Seeded once from App.flagSecure; remember keeps it across recompositions, so later changes
    // to the flag show up only through onChange, not by reading App again.
    val on = remember { mutableStateOf(App.flagSecure) }
    Column {
        GroupCard {
            // The flag card owns the toggle and writes the shared state, so this screen
            // recomposes with the new value.
            SecureToolsFlagCard(
                context = context,
                on = on,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The explanation is static and does not read the toggle, so it says the same thing
        // whether protection is on or off.
        ResultBox(
            "开启后在 App 内截屏会得到黑图或提示禁止，录屏里这一层是黑的，最近任务卡片缩略图也会隐藏。\n" +
                "只影响本 App，不会动别的界面；关掉即恢复。",
        )
    }
}
