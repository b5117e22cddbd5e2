package com.calnenor.toolbox.tools.system

import android.content.Context
import kotlinx.coroutines.delay

// Ticks once per second; when a phase ends it beeps and switches between a 25-minute work phase and a 5-minute break.
suspend fun timerLoop(ctx: Context, running: androidx.compose.runtime.MutableState<Boolean>, left: androidx.compose.runtime.MutableIntState, work: androidx.compose.runtime.MutableState<Boolean>, done: androidx.compose.runtime.MutableIntState) {
    while (running.value) {
        // The loop only exits on the next one-second wake after running turns false, so one more
        // tick can land after a stop.
        delay(1000)
        left.intValue--
        if (left.intValue <= 0) {
            SystemTools.beep(ctx)
            // Only a finished work phase counts; a finished break adds nothing.
            if (work.value) done.intValue++
            work.value=!work.value
            left.intValue = if (work.value) 25*60 else 5*60
        }
    }
}
