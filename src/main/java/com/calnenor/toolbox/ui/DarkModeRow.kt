/*
 * Renders a switch that shows whether the user's dark mode is DARK and, when flipped, stores the
 * choice through prefs from a coroutine in the given scope.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calnenor.toolbox.core.DarkMode
import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.IosSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DarkModeRow(
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val state: State<UserState>,
) {
    @Composable
    fun RowScope.Content() {
        // Keyed on scope and prefs, so the switch gets the same callback across recompositions
        // until either of them changes.
        val onChange = remember(scope, prefs) {
            { dark: Boolean ->
                scope.launch { prefs.setDarkMode(if (dark) DarkMode.DARK else DarkMode.LIGHT) }
                // scope.launch returns a Job, so this explicit Unit keeps the lambda's type
                // (Boolean) -> Unit as IosSwitch expects.
                Unit
            }
        }
        // The switch shows on only for DARK; any other dark mode value shows it off.
        IosSwitch(checked = state.value.darkMode == DarkMode.DARK, onCheckedChange = onChange)
    }
}
