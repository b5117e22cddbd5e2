/*
 * Binds the upper and lower case toggle of the password options to an IosSwitch, reading and
 * writing the caller's MutableState through delegation.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.calnenor.toolbox.design.IosSwitch

@Composable
internal fun RowScope.UpperLowerSwitch(upLowState: MutableState<Boolean>) {
    var upLow by upLowState
    IosSwitch(upLow, { upLow = it })
}
