/*
 * Takes two currency codes and an amount; the action fetches a rate through Sources.rate and shows
 * the converted amount, the unit rate and its data date.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

@Composable
fun RateView() = Column {
    var from by remember { mutableStateOf("USD") }
    var to by remember { mutableStateOf("CNY") }
    var amount by remember { mutableStateOf("100") }
    Field("从", from, { from = it })
    Field("到", to, { to = it })
    Field("金额", amount, { amount = it }, numeric = true)
    // An unparsable amount becomes 1.0 and an unparsable rate 0.0, so amount "100" with rate "7.2"
    // shows 720.00, and a bad rate shows 0.00.
    AsyncAction("换算", run = {
        val r = Sources.rate(from, to)
        val value = amount.toDoubleOrNull() ?: 1.0
        "%.2f %s = %.2f %s\n（1 %s = %s %s，数据日期 %s）".format(
            value, r.base, value * (r.rate.toDoubleOrNull() ?: 0.0), r.quote, r.base, r.rate, r.quote, r.date)
    })
}
