/*
 * Hosts the whole Compose UI in a single activity, with edge-to-edge drawing turned on and
 * CalnenorAppUI set as the content.
 */
package com.calnenor.toolbox

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/** 唯一的入口，界面由 Compose 绘制。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 先启用 Edge-to-Edge，再调用 super.onCreate
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { CalnenorAppUI() }
    }
}
