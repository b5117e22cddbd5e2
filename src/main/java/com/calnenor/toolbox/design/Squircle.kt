package com.calnenor.toolbox.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/** 超椭圆圆角矩形的路径。 */
object SquirclePath {
    private const val STEPS = 12

    /** [w]×[h] 的矩形，四角是半径 [r]（像素，封顶半短边）、指数 [exp] 的超椭圆弧；exp = 2 即圆角。 */
    fun path(w: Float, h: Float, r: Float, exp: Float): Path {
        val rr = r.coerceIn(0f, minOf(w, h) / 2f)
        val e = 2.0 / exp
        // Corner centres clockwise from top-right; corner i sweeps from (i - 1) * 90° to i * 90°.
        val cx = floatArrayOf(w - rr, w - rr, rr, rr)
        val cy = floatArrayOf(rr, h - rr, h - rr, rr)
        return Path().apply {
            moveTo(rr, 0f)
            for (i in 0 until 4) for (k in 0..STEPS) {
                val a = Math.toRadians((i - 1) * 90.0 + k * 90.0 / STEPS)
                val x = sign(cos(a)) * abs(cos(a)).pow(e)
                val y = sign(sin(a)) * abs(sin(a)).pow(e)
                lineTo(cx[i] + rr * x.toFloat(), cy[i] + rr * y.toFloat())
            }
            close()
        }
    }
}

/** 角半径为 [radiusPx] 像素的超椭圆圆角形状。 */
class SquircleShape(private val radiusPx: Float, private val exponent: Float = 3.6f) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(SquirclePath.path(size.width, size.height, radiusPx, exponent))
}

/** dp 换成当前屏幕的像素。 */
@Composable
@ReadOnlyComposable
fun px(dp: Dp): Float = with(LocalDensity.current) { dp.toPx() }

/** 同 [px]，写成 `8.dp.px()`。 */
@Composable
@ReadOnlyComposable
@JvmName("dpPx")
fun Dp.px(): Float = px(this)

/** 同 [px]，写成 `8.dp.px`。 */
val Dp.px: Float
    @Composable @ReadOnlyComposable get() = px(this)
