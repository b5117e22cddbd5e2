package com.calnenor.toolbox.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import com.calnenor.toolbox.media.ImageOps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Rules of the bitmap engine on images the test draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageOpsTest {

    @Test fun contrastRatioFollowsWcag() {
        listOf(
            Triple(Color.BLACK, Color.WHITE, 21.0 to "AAA 通过"),
            Triple(Color.rgb(0x76, 0x76, 0x76), Color.WHITE, 4.54 to "AA 通过"),
            Triple(Color.rgb(0x90, 0x90, 0x90), Color.WHITE, 3.19 to "仅大字 AA"),
            Triple(Color.WHITE, Color.WHITE, 1.0 to "不达标"),
        ).forEach { (fg, bg, want) ->
            val (ratio, grade) = ImageOps.contrastRatio(fg, bg)
            assertEquals(want.first, ratio, 0.01)
            assertEquals(want.second, grade)
        }
    }

    @Test fun paletteOfTwoColourImageIsThoseTwoColours() {
        val b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)
        Canvas(b).apply {
            drawColor(Color.rgb(200, 30, 40))
            drawRect(0f, 0f, 40f, 80f, Paint().apply { color = Color.rgb(20, 60, 220) })
        }
        assertEquals(listOf(Color.rgb(200, 30, 40), Color.rgb(20, 60, 220)), ImageOps.palette(b, 6))
    }

    @Test fun perspectiveMapsTheQuadCornersInOrder() {
        // Four coloured quarters inside the square 50..150; the quad starts at its top-right corner,
        // so the result is the square turned a quarter to the left.
        val src = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        val c = Canvas(src)
        fun fill(l: Float, t: Float, col: Int) = c.drawRect(l, t, l + 50f, t + 50f, Paint().apply { color = col })
        fill(50f, 50f, Color.RED); fill(100f, 50f, Color.GREEN); fill(100f, 100f, Color.BLUE); fill(50f, 100f, Color.YELLOW)
        val quad = listOf(PointF(150f, 50f), PointF(150f, 150f), PointF(50f, 150f), PointF(50f, 50f))
        assertEquals(100 to 100, ImageOps.quadSize(quad))
        val out = ImageOps.perspective(src, quad, 100, 100)
        assertEquals(
            listOf(Color.GREEN, Color.BLUE, Color.YELLOW, Color.RED),
            listOf(out.getPixel(20, 20), out.getPixel(80, 20), out.getPixel(80, 80), out.getPixel(20, 80)),
        )
    }
}
