/*
 * Counts and draws every finger currently on a touch area, and records the most seen at once. One
 * pointer handler writes three states on each event: the live count, the running maximum and the
 * list of pressed positions. The Canvas and the text overlay read these states, so each pointer
 * event redraws the circles and the numbers.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.tokens

// Multi-touch tester: shows the pressed pointers and the highest number seen at once.
internal object TouchTestPanel {
    @Composable
    operator fun invoke() {
        // Number of pointers pressed in the latest event; it drops to zero when the last finger
        // lifts.
        var count by remember { mutableIntStateOf(0) }
        var maxSeen by remember { mutableIntStateOf(0) }
        // Positions of the pressed pointers from the latest event, in event order; the Canvas
        // draws one circle per entry.
        val pts = remember { mutableStateListOf<Offset>() }

        // An aspect ratio of 0.85 makes the area taller than it is wide; for example, 340 px wide
        // gives 400 px high.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.85f).background(tokens().card)
                .pointerInput(Unit) {
                    // The key is Unit, so this block is never restarted by recomposition and the
                    // state writes below stay on one running handler.
                    awaitEveryPointer { event ->
                        val alive = event.changes.filter { it.pressed }
                        // pressed stays true from a finger's down event until its up event, so
                        // alive holds only fingers in contact.
                        count = alive.size
                        // maxSeen only grows and is never reset while this composable stays in the
                        // composition, so it keeps the best result of the session.
                        maxSeen = maxOf(maxSeen, alive.size)
                        // The list is rebuilt on every event, so a finger that lifts drops out at
                        // once. Only pressed changes are kept, so a pointer in its release event
                        // is not drawn.
                        pts.clear(); alive.forEach { pts.add(it.position) }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Each touch gets a translucent fill and a solid 3 px ring with the same 48 px
                // radius, so overlapping touches stay visible.
                pts.forEach { p ->
                    drawCircle(AppleColors.blue.copy(alpha = 0.35f), radius = 48f, center = p)
                    drawCircle(AppleColors.blue, radius = 48f, center = p, style = Stroke(width = 3f))
                }
            }
            // This is declared after the Canvas, so the text is drawn on top of the circles.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                Text("当前 $count 点 · 最多同时 $maxSeen 点", color = tokens().label, fontSize = 17.sp)
                Text("手指全按上，看数字能不能到 5；某根手指按下数字不变，就是那块区域触控失效。", color = tokens().secondaryLabel, fontSize = 13.sp)
            }
        }
    }
}
