/*
 * Lays out the password generator options as a length field and three switch rows, each control
 * writing straight into the state the caller passes in.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.Field

/** 密码生成的选项：长度与三类字符开关。 */
@Composable
internal fun ColumnScope.PasswordOptionsCard(
    genLenState: MutableState<String>,
    upLowState: MutableState<Boolean>,
    digitState: MutableState<Boolean>,
    symbolState: MutableState<Boolean>
) {
    var genLen by genLenState
    // genLen stays a String; the 8–64 range appears only in the label and is not checked here.
    Field(
        "长度（8–64）",
        genLen,
        { genLen = it },
        numeric = true
    )
    SettingRow(
        "大小写字母",
        trailing = { UpperLowerSwitch(upLowState) }
    )
    SettingRow(
        "数字",
        trailing = { DigitSwitch(digitState) }
    )
    // This is the last row, so its divider is turned off.
    SettingRow(
        "符号",
        "!@#\$%^&*()-_=+[]{};:,.?/",
        divider = false,
        trailing = { SymbolSwitch(symbolState) }
    )
}
