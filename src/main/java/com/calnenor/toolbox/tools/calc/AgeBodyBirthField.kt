/*
 * Binds the birth-date field to born, so each edit replaces the text that AgeBody parses when it
 * next recomposes.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

@Composable
internal fun ColumnScope.AgeBodyBirthField(born: MutableState<String>) {
    val s = born.value
    Field("出生日期", s, { born.value = it }, hint = "格式 1995-06-15")
}
