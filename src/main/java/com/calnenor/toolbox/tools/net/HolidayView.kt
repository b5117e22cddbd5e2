/*
 * Composes a date field and a query button. The button passes the date state to holidayText, and
 * the string it returns is shown as the result by AsyncAction.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

@Composable
fun HolidayView() = Column {
    // The default is only a prefilled sample; the date is passed unparsed, so the user must match
    // the YYYY-MM-DD shape shown in the label.
    val date = remember { mutableStateOf("2026-10-01") }
    Field("日期 YYYY-MM-DD", date.value, { date.value = it })
    AsyncAction("查询") { holidayText(date) }
}
