package com.calnenor.toolbox.tools.play

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

object FunTools2 {
    fun readSeedText(seedText: MutableState<String>): String {
        return seedText.value
    }

    fun writeSeedText(seedText: MutableState<String>, s: String) {
        seedText.value = s
    }

    private fun readSeed(seed: MutableLongState): Long {
        return seed.longValue
    }

    private fun writeSeed(seed: MutableLongState, l: Long) {
        seed.longValue = l
    }

    fun readMode(mode: MutableIntState): Int {
        return mode.intValue
    }

    fun writeMode(mode: MutableIntState, i: Int) {
        mode.intValue = i
    }

    private fun readMsg(msg: MutableState<String>): String {
        return msg.value
    }

    private fun writeMsg(msg: MutableState<String>, s: String) {
        msg.value = s
    }

    // Keeps only digits and minus signs from the seed text and parses the result as the new seed;
    // an unparsable input leaves the seed unchanged and shows an error message.
    private fun applySeedInput(
        seedText: MutableState<String>,
        msg: MutableState<String>,
        seed: MutableLongState
    ) {
        try {
            val s = FunTools2.readSeedText(seedText)
            // Non-digit characters are dropped, so "12 34" parses as 1234. A minus sign is kept
            // wherever it appears, so "1-2" fails to parse. Empty input and values beyond the Long
            // range also give null.
            val parsed = s.filter { it.isDigit() || it == '-' }.toLongOrNull()
            if (parsed == null) {
                FunTools2.writeMsg(msg, "种子得是整数")
            } else {
                FunTools2.writeSeed(seed, parsed)
                // Clearing the message on success removes any earlier error, so a stale complaint
                // is not shown next to a valid seed.
                FunTools2.writeMsg(msg, "")
            }
        } catch (thrown: Throwable) {
            throw `rethrow`(thrown)
        }
    }
}
