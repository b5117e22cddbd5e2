/*
 * Validates a typed temperature, adds it with the current time to the shared log, saves the log in
 * the background and reports through the note.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.CalcInputCard(input: MutableState<String>, note: MutableState<String>, log: MutableState<List<Pair<Long, Double>>>) {
    // Keeps only digits and dots, so text like 37.5.1 can still be typed and then fails to parse.
    Field("体温（摄氏度）", input.value, { input.value = it.filter { c -> c.isDigit() || c == '.' } }, numeric = true)
    PrimaryButton("记一笔", onClick = {
        val v = input.value.toDoubleOrNull() ?: 0.0
        if (v < 30 || v > 45) {
            // Empty or unparsable text becomes 0.0, which this range check rejects.
            note.value = "体温要在 30–45 之间，检查一下小数点"
            return@PrimaryButton
        }
        log.value = log.value + (System.currentTimeMillis() to v)
        App.scope.launch {
            // Saves a list that already holds the new entry.
            saveTempLog(log)
        }
        note.value = "已记录 ${"%.1f".format(v)}℃"
    })
}
