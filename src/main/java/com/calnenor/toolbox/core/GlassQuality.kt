package com.calnenor.toolbox.core

import android.os.Build

/** 底部玻璃栏的档位，按 ordinal 存：关闭、磨砂（API 31+）、液态折射（API 33+）。 */
enum class GlassQuality { FLAT, BLUR, REFRACT }

/** 本机能跑的最高一档。 */
fun defaultGlass(): GlassQuality = when {
    Build.VERSION.SDK_INT >= 33 -> GlassQuality.REFRACT
    Build.VERSION.SDK_INT >= 31 -> GlassQuality.BLUR
    else -> GlassQuality.FLAT
}
