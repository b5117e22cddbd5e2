/*
 * Loops until cancelled, refreshing enabled from the adapter every 400 ms (false when it is null).
 * It copies box.text into shown only when box.seq differs from the last shown sequence.
 */
package com.calnenor.toolbox.tools.system

import android.nfc.NfcAdapter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// 轮询 NFC 启用状态和最新一次读卡结果
internal suspend fun nfcPoll(
    adapter: NfcAdapter?,
    box: NfcBox,
    enabled: MutableState<Boolean>,
    shownSeq: MutableIntState,
    shown: MutableState<String>,
) {
    while (true) {
        setNfcEnabled(enabled, adapter?.isEnabled == true)
        if (box.seq != shownSeqOf(shownSeq)) {
            setShownSeq(shownSeq, box.seq)
            setShown(shown, box.text)
        }
        // This delay is also where cancellation ends the loop.
        delay(400)
    }
}
