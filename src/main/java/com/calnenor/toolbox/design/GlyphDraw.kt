/*
 * Draws one of a fixed set of line-art icons onto a Compose DrawScope, with the shapes for each
 * Glyph value chosen in a single when and painted in one color. Shapes are given in abstract
 * units, and the nested ShapeDrawer multiplies each coordinate, size and radius by the caller's
 * unit before calling the matching DrawScope primitive. The stroke width is computed once per call
 * from the same unit and passed to ShapeDrawer already in pixels. Each glyph is the union of its
 * primitives, drawn in the order listed, with y growing downward as in DrawScope.
 */
package com.calnenor.toolbox.design

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Glyph 绘制部件：为每个 Glyph 绘制对应的图标形状。
 *
 * 所有坐标均以 [unit] 为单位缩放成像素。
 */
object GlyphDraw {

    /** 在 [d] 上以 [color] 绘制字形 [g]，坐标按 [unit] 缩放，描边宽度为 1.9 个单位。 */
    operator fun invoke(d: DrawScope, g: Glyph, color: Color, unit: Float) {
        // Scaled here once so that ShapeDrawer can use it as given. For example, unit = 2f gives a
        // 3.8 px stroke, and unit = 0f collapses every coordinate onto the origin.
        val sk = unit * 1.9f
        // A new drawer per call binds scope, unit, color and stroke, so the branches below pass
        // only geometry. Every part shares one color, so with a translucent color the places where
        // parts overlap are painted twice and look denser.
        val p = ShapeDrawer(d, unit, color, sk)
        when (g) {
            Glyph.FILM -> {
                // The frame, then uprights at x = 6.6 and 17.4 that mark off two side strips; the
                // four filled 1.9-unit squares sit inside those strips.
                p.roundRect(2.4f, 5f, 19.2f, 14f, 2f)
                p.line(6.6f, 5f, 6.6f, 19f)
                p.line(17.4f, 5f, 17.4f, 19f)
                p.box(3.6f, 7.2f, 1.9f, 1.9f); p.box(3.6f, 14.9f, 1.9f, 1.9f)
                p.box(18.5f, 7.2f, 1.9f, 1.9f); p.box(18.5f, 14.9f, 1.9f, 1.9f)
            }
            Glyph.SPLIT -> {
                // A stem runs to the branch point (10.4, 12) and two strokes fan out from it. Each
                // end dot at x = 18.6 lies about 1.3 units from its stroke's end at 17.6, inside
                // its 1.5 radius, so the dot caps the branch.
                p.line(3.6f, 12f, 10.4f, 12f)
                p.line(10.4f, 12f, 17.6f, 6.2f)
                p.line(10.4f, 12f, 17.6f, 17.8f)
                p.dot(10.4f, 12f, 1.7f)
                p.dot(18.6f, 5.4f, 1.5f); p.dot(18.6f, 18.6f, 1.5f)
            }
            Glyph.MERGE -> {
                // SPLIT mirrored: two inputs meet at (12.4, 12), and the output runs right to x =
                // 20.4.
                p.line(3.6f, 6.2f, 12.4f, 12f)
                p.line(3.6f, 17.8f, 12.4f, 12f)
                p.line(12.4f, 12f, 20.4f, 12f)
                p.dot(12.4f, 12f, 1.7f)
                p.dot(3.4f, 6.2f, 1.5f); p.dot(3.4f, 17.8f, 1.5f)
            }
            Glyph.COMPRESS -> {
                p.roundRect(3f, 3f, 18f, 18f, 2.4f)
                // Two filled triangles. The first has its apex at y = 7, above its base at 9.8, so
                // it points up. The second has its apex at y = 17, below its base at 14.2, so it
                // points down.
                p.poly(floatArrayOf(12f, 7f, 9.4f, 9.8f, 14.6f, 9.8f), true, true)
                p.poly(floatArrayOf(12f, 17f, 9.4f, 14.2f, 14.6f, 14.2f), true, true)
            }
            Glyph.CONVERT -> {
                // Each arrow is a butt-capped shaft plus an open three-point poly that forms a
                // chevron head. The upper arrow points right, with its apex at x = 17.4, and the
                // lower one points left, with its apex at x = 6.6.
                p.line(4.4f, 9f, 17f, 9f)
                p.poly(floatArrayOf(14.4f, 6.2f, 17.4f, 9f, 14.4f, 11.8f))
                p.line(19.6f, 15f, 7f, 15f)
                p.poly(floatArrayOf(9.6f, 12.2f, 6.6f, 15f, 9.6f, 17.8f))
            }
            Glyph.ROTATE -> {
                // Angles run clockwise from 3 o'clock because y points down. This 250° sweep goes
                // from -55°, at about (16.3, 5.9), round through the bottom to 195°, and the
                // arrowhead poly sits beside that start point.
                p.arc(4.5f, 4.5f, 15f, 15f, -55f, 250f)
                p.poly(floatArrayOf(17.6f, 3.6f, 19.6f, 7.2f, 15.6f, 7.4f))
            }
            Glyph.SPEED -> {
                // The sweep from 200° to 340° passes 270°, the top, so this is an upper arc. Its
                // box centre, (12, 14.6), lies between the needle's start at (12, 14.4) and the
                // pivot dot at (12, 14.8).
                p.arc(3.4f, 6f, 17.2f, 17.2f, 200f, 140f)
                p.line(12f, 14.4f, 16.6f, 8.4f)
                p.dot(12f, 14.8f, 1.6f)
            }
            Glyph.SCISSORS -> {
                // Two stroked handle rings. Each blade starts about 2.8 units from a ring centre,
                // just outside the 2.4 radius, and crosses to the far side.
                p.circle(6.4f, 17.4f, 2.4f); p.circle(17.6f, 17.4f, 2.4f)
                p.line(8.4f, 15.4f, 16.4f, 5.4f)
                p.line(15.6f, 15.4f, 7.6f, 5.4f)
            }
            Glyph.CROP -> {
                // Two pairs of crossing lines. The first pair crosses at (6, 6) and runs 3.6 units
                // past the crossing, and the second crosses at (17.6, 17.6) and runs 4 units past.
                p.line(6f, 2.4f, 6f, 17.6f); p.line(2.4f, 6f, 17.6f, 6f)
                p.line(17.6f, 6.4f, 17.6f, 21.6f); p.line(6.4f, 17.6f, 21.6f, 17.6f)
            }
            Glyph.PICTURE_IN_PICTURE -> {
                p.roundRect(2.6f, 4.4f, 18.8f, 15.2f, 2f)
                // The inner window is filled and lies in the lower right of the stroked frame,
                // spanning x 12.4–19 and y 11.6–17.2.
                p.roundRect(12.4f, 11.6f, 6.6f, 5.6f, 1.2f, true)
            }
            Glyph.MUSIC -> {
                p.line(17.4f, 5f, 17.4f, 14.4f)
                // The note head ring, centred at x 8.6 with radius 3.2, has its right edge at x
                // 11.8, where the second stem starts. The filled four-point beam joins the tops of
                // both stems.
                p.circle(8.6f, 16f, 3.2f)
                p.line(11.8f, 16f, 11.8f, 6.2f)
                p.poly(floatArrayOf(11.8f, 6.2f, 17.4f, 4.6f, 17.4f, 8.6f, 11.8f, 10f), true, true)
            }
            Glyph.WAVE -> {
                // Six bars at a 3.2-unit pitch (3.4, 6.6 … 19.4), each centred on y = 12 with its
                // own height.
                p.line(3.4f, 10.6f, 3.4f, 13.4f); p.line(6.6f, 7.4f, 6.6f, 16.6f)
                p.line(9.8f, 4f, 9.8f, 20f); p.line(13f, 8f, 13f, 16f)
                p.line(16.2f, 6f, 16.2f, 18f); p.line(19.4f, 10.4f, 19.4f, 13.6f)
            }
            Glyph.VOLUME -> {
                // A closed six-point speaker outline. Both arcs sweep symmetrically around 0°, so
                // they open to the right, centred at (16.4, 12) and (17.9, 12).
                p.poly(floatArrayOf(4f, 9.4f, 8f, 9.4f, 12f, 5.4f, 12f, 18.6f, 8f, 14.6f, 4f, 14.6f), true)
                p.arc(13.4f, 8.4f, 6f, 7.2f, -55f, 110f)
                p.arc(13.4f, 6f, 9f, 12f, -50f, 100f)
            }
            Glyph.MIC -> {
                // Width 6 with radius 3 gives fully round ends. The arc box (6, 8, 12, 12) has
                // centre (12, 14) and radius 6, and the 20°→160° sweep passes 90°, the bottom,
                // reaching y = 20, where the stand line begins.
                p.roundRect(9f, 2.6f, 6f, 10.4f, 3f)
                p.arc(6f, 8f, 12f, 12f, 20f, 140f)
                p.line(12f, 20f, 12f, 21.6f); p.line(8.6f, 21.6f, 15.4f, 21.6f)
            }
            Glyph.HEADPHONE -> {
                // The sweep from 180° to 360° passes 270°, so the band is the upper half of a
                // circle centred at (12, 13) with radius 8. It ends at (4, 13) and (20, 13), above
                // the filled ear pads.
                p.arc(4f, 5f, 16f, 16f, 180f, 180f)
                p.roundRect(2.6f, 12.4f, 4.4f, 7f, 2f, true)
                p.roundRect(17f, 12.4f, 4.4f, 7f, 2f, true)
            }
            Glyph.EQ -> {
                // Three tracks at a 5.6-unit pitch, each with a filled knob at a different height.
                p.line(6.4f, 3.4f, 6.4f, 20.6f); p.line(12f, 3.4f, 12f, 20.6f); p.line(17.6f, 3.4f, 17.6f, 20.6f)
                p.dot(6.4f, 8f, 2f); p.dot(12f, 15.4f, 2f); p.dot(17.6f, 6.4f, 2f)
            }
            Glyph.METRONOME -> {
                // A closed triangle and a pendulum line; the base line from x 6 to 18 lies on the
                // triangle's own base at y = 20.
                p.poly(floatArrayOf(12f, 3f, 19f, 20f, 5f, 20f), true)
                p.line(14.4f, 8f, 8.6f, 17f); p.line(6f, 20f, 18f, 20f)
            }
            Glyph.TUNING -> {
                p.line(4f, 7f, 20f, 7f); p.line(4f, 17f, 20f, 17f)
                p.dot(8.6f, 7f, 2.1f); p.dot(15.4f, 17f, 2.1f)
            }
            Glyph.LYRIC -> {
                p.line(16f, 4.4f, 16f, 13.6f)
                p.circle(12.4f, 15f, 2.6f)
                p.line(15f, 15f, 15f, 6f)
                // Three text lines at the left shrink in length: 5.4, 4.4, then 2.4 units.
                p.line(4f, 6.6f, 9.4f, 6.6f); p.line(4f, 11.4f, 8.4f, 11.4f); p.line(4f, 16.2f, 6.4f, 16.2f)
            }
            Glyph.REPEAT -> {
                // The same shaft-and-chevron pattern as CONVERT, with the arrows 7.2 units apart
                // vertically.
                p.line(5f, 8.4f, 17f, 8.4f); p.poly(floatArrayOf(14.6f, 5.4f, 18.4f, 8.4f, 14.6f, 11.4f))
                p.line(19f, 15.6f, 7f, 15.6f); p.poly(floatArrayOf(9.4f, 12.6f, 5.6f, 15.6f, 9.4f, 18.6f))
            }
            Glyph.TRANSPOSE -> {
                // An up arrow on the left, with its apex at (7, 3.6), and a down arrow on the
                // right, with its apex at (17, 20.4).
                p.line(7f, 20f, 7f, 4.4f); p.poly(floatArrayOf(4f, 7.4f, 7f, 3.6f, 10f, 7.4f))
                p.line(17f, 4f, 17f, 19.6f); p.poly(floatArrayOf(14f, 16.6f, 17f, 20.4f, 20f, 16.6f))
            }
            Glyph.IMAGE -> {
                p.roundRect(2.8f, 4.6f, 18.4f, 14.8f, 2f)
                p.circle(8.2f, 9.2f, 1.8f)
                // An open five-point poly for the ridge line; it is not closed, so only the peaks
                // are stroked, and the frame's bottom edge is left to close the picture.
                p.poly(floatArrayOf(4.4f, 17.4f, 9.4f, 11.6f, 13.4f, 15.4f, 16f, 12.8f, 19.8f, 17.2f))
            }
            Glyph.PHOTO -> {
                p.roundRect(2.6f, 6.4f, 18.8f, 13.2f, 2.2f)
                p.poly(floatArrayOf(8f, 6.4f, 9.4f, 4f, 14.6f, 4f, 16f, 6.4f))
                // An open four-point bump on the top edge at y = 6.4. The lens is a stroked ring
                // of radius 3.6 with a filled centre of radius 1.4 at the same point.
                p.circle(12f, 13f, 3.6f); p.circle(12f, 13f, 1.4f, true)
            }
            Glyph.PIXEL -> {
                // Cells are 5.2 units at a 6-unit pitch (3.4, 9.4, 15.4). The diagonal cells are
                // stroked, three off-diagonal cells are filled, and (15.4, 3.4), (3.4, 15.4) and
                // (9.4, 15.4) stay empty.
                p.rect(3.4f, 3.4f, 5.2f, 5.2f); p.rect(9.4f, 9.4f, 5.2f, 5.2f); p.box(3.4f, 9.4f, 5.2f, 5.2f)
                p.box(9.4f, 3.4f, 5.2f, 5.2f); p.rect(15.4f, 15.4f, 5.2f, 5.2f); p.box(15.4f, 9.4f, 5.2f, 5.2f)
            }
            Glyph.PALETTE -> {
                // The sweep from 20° to 340° leaves a 40° opening centred on 0°, the right-hand
                // side.
                p.arc(2.8f, 3.4f, 18.4f, 17.2f, 20f, 320f)
                p.dot(8f, 7.6f, 1.5f); p.dot(13f, 6.4f, 1.5f); p.dot(17.2f, 9.4f, 1.5f); p.dot(7.4f, 13.4f, 1.5f)
            }
            Glyph.SUN -> {
                p.circle(12f, 12f, 4.2f)
                // Axis rays are 2.4 units long, for example 2.6→5. Diagonal rays move 1.6 units on
                // each axis.
                p.line(12f, 2.6f, 12f, 5f); p.line(12f, 19f, 12f, 21.4f)
                p.line(2.6f, 12f, 5f, 12f); p.line(19f, 12f, 21.4f, 12f)
                p.line(5.4f, 5.4f, 7f, 7f); p.line(17f, 17f, 18.6f, 18.6f)
                p.line(18.6f, 5.4f, 17f, 7f); p.line(7f, 17f, 5.4f, 18.6f)
            }
            Glyph.CONTRAST -> {
                p.circle(12f, 12f, 8.2f)
                // The filled box starts at the circle's centre, x = 12, and spans 3.8 to 20.2, the
                // ring's full vertical diameter.
                p.box(12f, 3.8f, 8.2f, 16.4f)
            }
            Glyph.LAYERS -> {
                // A closed diamond on top, then two open chevrons whose ends sit at y 12.4 and
                // 16.6.
                p.poly(floatArrayOf(12f, 3.4f, 20.4f, 8f, 12f, 12.6f, 3.6f, 8f), true)
                p.poly(floatArrayOf(4.6f, 12.4f, 12f, 16.4f, 19.4f, 12.4f))
                p.poly(floatArrayOf(4.6f, 16.6f, 12f, 20.6f, 19.4f, 16.6f))
            }
            Glyph.GRID -> {
                p.rect(3.4f, 3.4f, 17.2f, 17.2f)
                // The inner lines at 9.1 and 14.9 split the 17.2-unit frame into roughly equal
                // thirds of about 5.7 units.
                p.line(9.1f, 3.4f, 9.1f, 20.6f); p.line(14.9f, 3.4f, 14.9f, 20.6f)
                p.line(3.4f, 9.1f, 20.6f, 9.1f); p.line(3.4f, 14.9f, 20.6f, 14.9f)
            }
            Glyph.STAMP -> {
                // The rule under the base sits at y 21.6, 1.2 below the base's bottom edge at
                // 20.4.
                p.roundRect(3.4f, 13.4f, 17.2f, 7f, 1.6f)
                p.poly(floatArrayOf(12f, 3f, 16f, 10f, 8f, 10f), true)
                p.line(6f, 21.6f, 18f, 21.6f)
            }
            Glyph.ERASER -> {
                // A closed five-point body, a crease line across it, and a ground line at y = 21.
                p.poly(floatArrayOf(6f, 18.4f, 3.6f, 12.4f, 13.4f, 4.6f, 19.4f, 9.4f, 11.4f, 18.4f), true)
                p.line(8.4f, 10.4f, 14.4f, 15.4f)
                p.line(5f, 21f, 19f, 21f)
            }
            Glyph.SCANNER -> {
                // Each corner is an open three-point poly that bends 90°, so the round join and
                // caps shape the bend; the line at y = 12 crosses the whole frame.
                p.poly(floatArrayOf(3.4f, 7.4f, 3.4f, 4f, 7f, 4f))
                p.poly(floatArrayOf(17f, 4f, 20.6f, 4f, 20.6f, 7.4f))
                p.poly(floatArrayOf(20.6f, 16.6f, 20.6f, 20f, 17f, 20f))
                p.poly(floatArrayOf(7f, 20f, 3.4f, 20f, 3.4f, 16.6f))
                p.line(3.4f, 12f, 20.6f, 12f)
            }
            Glyph.PATCH -> {
                // A radius of 3.6 is half of the 7.2 height, so both ends are semicircles.
                p.roundRect(2.6f, 8.4f, 18.8f, 7.2f, 3.6f)
                // Each dashed line is 7.2 units long with 1.4 on and 1.4 off, giving dashes at
                // 0–1.4, 2.8–4.2 and 5.6–7.0 along it and a 0.2 gap at the end.
                p.dash(7.4f, 8.4f, 7.4f, 15.6f); p.dash(16.6f, 8.4f, 16.6f, 15.6f)
                p.box(10.4f, 10.6f, 3.2f, 3.2f)
            }
            Glyph.BRUSH -> {
                p.poly(floatArrayOf(15.4f, 4f, 20f, 8.6f, 11f, 17.6f, 6.4f, 13f), true)
                // The tip triangle reuses the ferrule corners (6.4, 13) and (11, 17.6), so the two
                // shapes share an edge.
                p.poly(floatArrayOf(6.4f, 13f, 3.4f, 20.6f, 11f, 17.6f))
            }
            Glyph.DOC -> {
                // A closed page with a diagonal cut from (15, 3.4) to (19, 7.4). The next open
                // poly draws the fold inside that cut.
                p.poly(floatArrayOf(5f, 3.4f, 15f, 3.4f, 19f, 7.4f, 19f, 20.6f, 5f, 20.6f), true)
                p.poly(floatArrayOf(15f, 3.4f, 15f, 7.4f, 19f, 7.4f))
                p.line(8f, 12f, 16f, 12f); p.line(8f, 16f, 13f, 16f)
            }
            Glyph.PDF -> {
                // The same page and fold as DOC, with one text line and a filled label block below
                // it.
                p.poly(floatArrayOf(5f, 3.4f, 15f, 3.4f, 19f, 7.4f, 19f, 20.6f, 5f, 20.6f), true)
                p.poly(floatArrayOf(15f, 3.4f, 15f, 7.4f, 19f, 7.4f))
                p.line(8f, 11f, 16f, 11f)
                p.roundRect(7.4f, 14f, 9.2f, 4.4f, 1.4f, true)
            }
            Glyph.BOOK -> {
                // Two open pages that share the spine points (12, 5.6) and (12, 20.6); the line
                // then strokes the spine between them.
                p.poly(floatArrayOf(12f, 5.6f, 4f, 4f, 4f, 19f, 12f, 20.6f))
                p.poly(floatArrayOf(12f, 5.6f, 20f, 4f, 20f, 19f, 12f, 20.6f))
                p.line(12f, 5.6f, 12f, 20.6f)
            }
            Glyph.CLIP -> {
                p.roundRect(4.4f, 4.6f, 15.2f, 16f, 2f)
                // The filled clip spans y 2.6–6.4, so it straddles the board's top edge at 4.6.
                p.roundRect(8.6f, 2.6f, 6.8f, 3.8f, 1.4f, true)
                p.line(7.6f, 11f, 16.4f, 11f); p.line(7.6f, 15f, 13.4f, 15f)
            }
            Glyph.TABLE -> {
                p.rect(3f, 4f, 18f, 16f)
                // Row lines at 9.4 and 14.6 split the 16-unit height into roughly thirds. The
                // single column line stands at x = 11.
                p.line(3f, 9.4f, 21f, 9.4f); p.line(3f, 14.6f, 21f, 14.6f); p.line(11f, 4f, 11f, 20f)
            }
            Glyph.TYPO -> {
                // An open three-point peak with no base; the crossbar joins its legs at y = 14.4,
                // and a separate upright stands at x = 19.6.
                p.poly(floatArrayOf(4f, 19.4f, 10.4f, 4.4f, 16.8f, 19.4f))
                p.line(6.6f, 14.4f, 14.2f, 14.4f)
                p.line(19.6f, 19.4f, 19.6f, 12f)
            }
            Glyph.CODE -> {
                // Two open chevrons with apexes at x 3.4 and 20.6, and a slash between them.
                p.poly(floatArrayOf(8.4f, 6.4f, 3.4f, 12f, 8.4f, 17.6f))
                p.poly(floatArrayOf(15.6f, 6.4f, 20.6f, 12f, 15.6f, 17.6f))
                p.line(13.4f, 4.6f, 10.6f, 19.4f)
            }
            Glyph.BRACES -> {
                // Seven-point open polys with the brace tip at (4, 12). The right brace mirrors
                // the left about x = 12 (9↔15, 6.4↔17.6, 4↔20).
                p.poly(floatArrayOf(9f, 3.6f, 6.4f, 3.6f, 6.4f, 10.4f, 4f, 12f, 6.4f, 13.6f, 6.4f, 20.4f, 9f, 20.4f))
                p.poly(floatArrayOf(15f, 3.6f, 17.6f, 3.6f, 17.6f, 10.4f, 20f, 12f, 17.6f, 13.6f, 17.6f, 20.4f, 15f, 20.4f))
            }
            Glyph.HASH -> {
                p.line(7f, 3.6f, 5f, 20.4f); p.line(13f, 3.6f, 11f, 20.4f)
                // Both horizontals are 16.8 units long; the lower one is shifted 0.6 left,
                // following the slant of the verticals.
                p.line(3.6f, 8.6f, 20.4f, 8.6f); p.line(3f, 15.4f, 19.8f, 15.4f)
            }
            Glyph.CALENDAR -> {
                p.roundRect(3f, 4.6f, 18f, 16f, 2f)
                p.line(3f, 9.6f, 21f, 9.6f)
                p.line(7.6f, 3f, 7.6f, 6f); p.line(16.4f, 3f, 16.4f, 6f)
                // Day boxes are 2.6 units wide at a 4.3 pitch (6.4, 10.7, 15). The rings above
                // cross the body's top edge at y = 4.6.
                p.box(6.4f, 12.6f, 2.6f, 2.6f)
                p.box(10.7f, 12.6f, 2.6f, 2.6f)
                p.box(15f, 12.6f, 2.6f, 2.6f)
            }
            Glyph.RECEIPT -> {
                // A closed seven-point outline whose bottom edge zigzags between y 21 and 19.
                p.poly(floatArrayOf(5.4f, 3f, 18.6f, 3f, 18.6f, 21f, 14.8f, 19f, 11f, 21f, 7.2f, 19f, 5.4f, 21f), true)
                p.line(8.4f, 8f, 15.6f, 8f); p.line(8.4f, 12f, 15.6f, 12f); p.line(8.4f, 16f, 12f, 16f)
            }
            Glyph.GLOBE -> {
                p.circle(12f, 12f, 8.4f)
                // Both arcs share the box (6.2, 3.6, 11.6, 16.8). The sweep from 270° to 450° is
                // the right half and 90°→270° the left half, so together they form one full
                // ellipse centred at (12, 12), like the ring.
                p.arc(6.2f, 3.6f, 11.6f, 16.8f, 270f, 180f)
                p.arc(6.2f, 3.6f, 11.6f, 16.8f, 90f, 180f)
                p.line(4f, 8.6f, 20f, 8.6f); p.line(4f, 15.4f, 20f, 15.4f)
            }
            Glyph.WIFI -> {
                // The arcs lie on circles centred at (12, 16) with radius 8 and at (12, 17) with
                // radius 5. Both sweeps pass 270°, so they bow upward over the dot.
                p.arc(4f, 8f, 16f, 16f, 215f, 130f)
                p.arc(7f, 12f, 10f, 10f, 225f, 110f)
                p.dot(12f, 18.6f, 1.7f)
            }
            Glyph.BLUETOOTH -> {
                // A single open six-point stroke from (8, 7) to (8, 17) with four turns, each
                // softened by the round join.
                p.poly(floatArrayOf(8f, 7f, 16f, 16.4f, 12f, 20f, 12f, 4f, 16f, 7.6f, 8f, 17f))
            }
            Glyph.NFC -> {
                // A card with a dot and a line. The three arcs below all have their left edge at x
                // = 11 and their centre at y = 11.8 (8.6 + 3.2, 5.6 + 6.2, 2.6 + 9.2), and their
                // widths 6.4, 12.4 and 18.4 make them grow rightward.
                p.roundRect(2.6f, 5.4f, 8.4f, 13.2f, 1.8f)
                p.dot(5.2f, 9.4f, 0.9f)
                p.line(4.2f, 15.4f, 9.4f, 15.4f)
                p.arc(11f, 8.6f, 6.4f, 6.4f, -55f, 110f)
                p.arc(11f, 5.6f, 12.4f, 12.4f, -50f, 100f)
                p.arc(11f, 2.6f, 18.4f, 18.4f, -45f, 90f)
            }
            Glyph.SIGNAL -> {
                // Bars are 3 units wide at a 4.6 pitch, and each ends at y = 20.4 (16 + 4.4, 12.4
                // + 8, 8.4 + 12, 4 + 16.4).
                p.box(3.4f, 16f, 3f, 4.4f); p.box(8f, 12.4f, 3f, 8f)
                p.box(12.6f, 8.4f, 3f, 12f); p.box(17.2f, 4f, 3f, 16.4f)
            }
            Glyph.SERVER -> {
                p.roundRect(3f, 3.6f, 18f, 7f, 1.6f); p.roundRect(3f, 13.4f, 18f, 7f, 1.6f)
                // The dots and lines sit at each unit's mid-height: 7.1 = 3.6 + 3.5 and 16.9 =
                // 13.4 + 3.5.
                p.dot(6.4f, 7.1f, 1.3f); p.dot(6.4f, 16.9f, 1.3f)
                p.line(11f, 7.1f, 18f, 7.1f); p.line(11f, 16.9f, 18f, 16.9f)
            }
            Glyph.DOWNLOAD -> {
                p.line(12f, 3.4f, 12f, 15f)
                // The shaft ends at y = 15 inside the head, whose apex is at 15.4. The tray is an
                // open U-shaped poly.
                p.poly(floatArrayOf(7.4f, 10.4f, 12f, 15.4f, 16.6f, 10.4f))
                p.poly(floatArrayOf(4f, 17f, 4f, 20.6f, 20f, 20.6f, 20f, 17f))
            }
            Glyph.CLOUD -> {
                // All parts are filled. The rounded rect's radius, 3.3, is half its 6.6 height,
                // which rounds its ends, and the three circles overlap it to form the top bumps.
                p.circle(8.6f, 9.6f, 3.4f, true); p.circle(14f, 8.8f, 4.4f, true)
                p.circle(17.6f, 11.8f, 2.6f, true); p.roundRect(4.8f, 9.6f, 14.4f, 6.6f, 3.3f, true)
            }
            Glyph.SYNC -> {
                // Both 190° arcs lie on one circle centred at (12, 12) with radius 7.6, so they
                // overlap over 110°–120° and 290°–300°. The arrowheads sit near each arc's start,
                // about (14.6, 4.9) and (9.4, 19.1).
                p.arc(4.4f, 4.4f, 15.2f, 15.2f, -70f, 190f)
                p.poly(floatArrayOf(15.4f, 2.6f, 19.4f, 5f, 15.6f, 7.8f))
                p.arc(4.4f, 4.4f, 15.2f, 15.2f, 110f, 190f)
                p.poly(floatArrayOf(8.6f, 21.4f, 4.6f, 19f, 8.4f, 16.2f))
            }
            Glyph.SHIELD -> {
                p.poly(floatArrayOf(12f, 3f, 19.4f, 5.6f, 19.4f, 12.4f, 12f, 21f, 4.6f, 12.4f, 4.6f, 5.6f), true)
                // A closed six-point shield with an open two-segment check mark inside.
                p.poly(floatArrayOf(8.8f, 11.6f, 11.4f, 14.2f, 15.6f, 9f))
            }
            Glyph.LOCK -> {
                p.roundRect(4.4f, 10.4f, 15.2f, 10f, 2.2f)
                // The shackle is the upper half of a circle centred at (12, 8) with radius 4.6.
                // Its ends, (7.4, 8) and (16.6, 8), are where the two short lines drop to the body
                // top at 10.4.
                p.arc(7.4f, 3.4f, 9.2f, 9.2f, 180f, 180f)
                p.line(7.4f, 8f, 7.4f, 10.4f); p.line(16.6f, 8f, 16.6f, 10.4f)
                p.dot(12f, 15f, 1.5f)
            }
            Glyph.KEY -> {
                // The ring's right edge, 7.6 + 4 = 11.6, is where the shaft starts; the two teeth
                // hang from it.
                p.circle(7.6f, 12f, 4f)
                p.line(11.6f, 12f, 21f, 12f); p.line(17.4f, 12f, 17.4f, 15.6f); p.line(21f, 12f, 21f, 15f)
            }
            Glyph.EYE -> {
                // The eye outline is a closed four-point diamond rather than a curve, holding an
                // iris ring of radius 3.4 and a pupil dot of radius 1.4.
                p.poly(floatArrayOf(2.6f, 12f, 12f, 4.8f, 21.4f, 12f, 12f, 19.2f), true)
                p.circle(12f, 12f, 3.4f)
                p.dot(12f, 12f, 1.4f)
            }
            Glyph.EYEOFF -> {
                // The same outline and iris as EYE, with a corner-to-corner diagonal in place of
                // the pupil.
                p.poly(floatArrayOf(2.6f, 12f, 12f, 4.8f, 21.4f, 12f, 12f, 19.2f), true)
                p.circle(12f, 12f, 3.4f)
                p.line(4.2f, 4.2f, 19.8f, 19.8f)
            }
            Glyph.CLOCK -> {
                p.circle(12f, 12f, 8.4f)
                p.line(12f, 6.6f, 12f, 12f); p.line(12f, 12f, 16.2f, 14.4f)
            }
            Glyph.TIMER -> {
                // The box gives centre (12, 14) and radius 8. The 340° sweep from 200° leaves a
                // 20° gap between 180° and 200°, and the stem reaches the top at y = 6 = 14 − 8.
                p.arc(4f, 6f, 16f, 16f, 200f, 340f)
                p.line(12f, 9f, 12f, 12f); p.line(12f, 12f, 15f, 12f)
                p.line(9.4f, 3f, 14.6f, 3f); p.line(12f, 3f, 12f, 6f)
            }
            Glyph.CALC -> {
                p.roundRect(4.4f, 2.6f, 15.2f, 18.8f, 2.2f)
                p.roundRect(6.8f, 4.8f, 10.4f, 4f, 1f, true)
                p.dot(8.4f, 12.2f, 1.1f); p.dot(12f, 12.2f, 1.1f); p.dot(15.6f, 12.2f, 1.1f)
                p.dot(8.4f, 16.4f, 1.1f); p.dot(12f, 16.4f, 1.1f)
                // This box covers x 14.4–16.8 and y 15.2–17.6, centred at (15.6, 16.4), the sixth
                // key slot next to the five dots.
                p.box(14.4f, 15.2f, 2.4f, 2.4f)
            }
            Glyph.CHART -> {
                // The axes are two-point polys rather than line calls, so they get round caps,
                // which fills the shared corner at (3.4, 20.4). The trend line ends on the dot at
                // (19.4, 6.6).
                p.poly(floatArrayOf(3.4f, 20.4f, 3.4f, 3.4f)); p.poly(floatArrayOf(3.4f, 20.4f, 20.6f, 20.4f))
                p.poly(floatArrayOf(6.4f, 16.4f, 11f, 11.4f, 14.6f, 14f, 19.4f, 6.6f))
                p.dot(19.4f, 6.6f, 1.3f)
            }
            Glyph.CUR -> {
                p.circle(12f, 12f, 8.4f)
                p.line(9.4f, 8.6f, 14.6f, 8.6f); p.line(9.4f, 12f, 13.6f, 12f)
                p.line(12f, 6f, 12f, 18f)
                // An open three-point chevron at the foot of the vertical stroke, with its apex at
                // (12, 18) on the stroke's end.
                p.poly(floatArrayOf(9.6f, 15f, 12f, 18f, 14.4f, 15f))
            }
            Glyph.PERCENT -> {
                p.circle(7.4f, 7.4f, 2.8f); p.circle(16.6f, 16.6f, 2.8f)
                p.line(19f, 5f, 5f, 19f)
            }
            Glyph.SCALE -> {
                // The pans are closed triangles hanging from the beam ends (3.4, 6.6) and (20.6,
                // 6.6), reaching out to x = 1 and x = 23.
                p.line(12f, 4f, 12f, 20f); p.line(6.4f, 20.4f, 17.6f, 20.4f)
                p.line(3.4f, 6.6f, 20.6f, 6.6f)
                p.poly(floatArrayOf(3.4f, 6.6f, 1f, 12.4f, 5.8f, 12.4f), true)
                p.poly(floatArrayOf(20.6f, 6.6f, 18.2f, 12.4f, 23f, 12.4f), true)
                p.dot(12f, 4f, 1.4f)
            }
            Glyph.RULER -> {
                p.roundRect(2.6f, 8.4f, 18.8f, 7.2f, 1.4f)
                // Ticks at a 3.5 pitch alternate between 3.6 and 2.6 units long.
                p.line(6f, 8.4f, 6f, 12f); p.line(9.5f, 8.4f, 9.5f, 11f)
                p.line(13f, 8.4f, 13f, 12f); p.line(16.5f, 8.4f, 16.5f, 11f)
            }
            Glyph.THERMO -> {
                // The arc is the top half of a circle centred at (12, 6.4) with radius 3, ending
                // at (9, 6.4) and (15, 6.4), where the tube sides begin.
                p.arc(9f, 3.4f, 6f, 6f, 180f, 180f)
                p.line(9f, 6.4f, 9f, 15.4f); p.line(15f, 6.4f, 15f, 15.4f)
                p.circle(12f, 18f, 3.6f)
                p.line(12f, 8f, 12f, 17f); p.dot(12f, 18f, 1.8f)
            }
            Glyph.HEART -> {
                // The circle centres are 6.8 apart with radius 3.4, so the circles touch at x =
                // 12. The filled triangle below closes the shape.
                p.circle(8.6f, 9.2f, 3.4f, true); p.circle(15.4f, 9.2f, 3.4f, true)
                p.poly(floatArrayOf(5.4f, 10.8f, 12f, 20.2f, 18.6f, 10.8f), true, true)
            }
            Glyph.STEPS -> {
                p.box(2.6f, 6f, 3f, 9f); p.box(7.6f, 9f, 3f, 9f)
                p.box(12.6f, 5f, 3f, 9f); p.box(17.6f, 8f, 3f, 9f)
            }
            Glyph.FUEL -> {
                p.roundRect(3.2f, 3.4f, 9.4f, 17.2f, 1.6f)
                p.roundRect(5.2f, 5.6f, 5.4f, 3.4f, 0.8f)
                p.line(3.2f, 11.4f, 12.6f, 11.4f)
                // The hose segments chain end to end, each starting where the previous one stops,
                // for example at (16.4, 15.6) and (18.6, 17.6).
                p.line(12.6f, 7f, 16.4f, 7f); p.line(16.4f, 7f, 16.4f, 15.6f)
                p.line(16.4f, 15.6f, 18.6f, 17.6f); p.line(18.6f, 17.6f, 18.6f, 20.6f)
                p.line(12.6f, 13f, 14.8f, 15f)
            }
            Glyph.PIN -> {
                p.poly(floatArrayOf(12f, 21f, 5.4f, 12f, 8f, 5f, 16f, 5f, 18.6f, 12f), true)
                p.circle(12f, 10.4f, 2.8f)
            }
            Glyph.BATTERY -> {
                p.roundRect(2.6f, 7.4f, 17f, 9.2f, 2f)
                p.box(20.6f, 10f, 1.6f, 4f)
                // The charge box fills x 4.6–13, less than the inside of the shell, which spans
                // 2.6–19.6.
                p.box(4.6f, 9.4f, 8.4f, 5.2f)
            }
            Glyph.CHIP -> {
                p.rect(6f, 6f, 12f, 12f)
                p.rect(9.4f, 9.4f, 5.2f, 5.2f)
                // Eight pins, each 2.6 units long, two on each side of the outer rect.
                p.line(9f, 6f, 9f, 3.4f); p.line(15f, 6f, 15f, 3.4f)
                p.line(9f, 18f, 9f, 20.6f); p.line(15f, 18f, 15f, 20.6f)
                p.line(6f, 9f, 3.4f, 9f); p.line(6f, 15f, 3.4f, 15f)
                p.line(18f, 9f, 20.6f, 9f); p.line(18f, 15f, 20.6f, 15f)
            }
            Glyph.GEAR -> {
                p.circle(12f, 12f, 4.4f)
                p.circle(12f, 12f, 7.6f)
                // The axis spokes run from the inner ring, 4.4 from the centre, across the outer
                // ring at 7.6, out to 9.6.
                p.line(12f, 7.6f, 12f, 2.4f); p.line(12f, 16.4f, 12f, 21.6f)
                p.line(7.6f, 12f, 2.4f, 12f); p.line(16.4f, 12f, 21.6f, 12f)
                p.line(15.4f, 8.6f, 18.4f, 5.6f); p.line(8.6f, 15.4f, 5.6f, 18.4f)
                p.line(15.4f, 15.4f, 18.4f, 18.4f); p.line(8.6f, 8.6f, 5.6f, 5.6f)
            }
            Glyph.BELL -> {
                p.poly(floatArrayOf(5f, 16f, 6.4f, 8f, 12f, 4.6f, 17.6f, 8f, 19f, 16f), true)
                p.line(3.6f, 16f, 20.4f, 16f)
                // The clapper is the lower half of a circle centred at (12, 18.6) with radius 2.6,
                // below the rim line at y = 16.
                p.arc(9.4f, 16f, 5.2f, 5.2f, 0f, 180f)
            }
            Glyph.MOON -> {
                // The outer arc, on a circle centred at (12, 12) with radius 8, sweeps 250° and
                // leaves a 110° gap on the right. The inner arc, centred at (14.8, 12) with radius
                // 6.2, sweeps from 305° to 415°, that is back to 55°, over the same angles.
                p.arc(4f, 4f, 16f, 16f, 55f, 250f)
                p.arc(8.6f, 5.8f, 12.4f, 12.4f, 305f, 110f)
            }
            Glyph.SLEEP -> {
                p.line(3f, 5.4f, 3f, 19.4f)
                p.line(3f, 13.4f, 20.6f, 13.4f)
                p.line(20.6f, 13.4f, 20.6f, 19.4f)
                p.line(3f, 19.4f, 20.6f, 19.4f)
                p.roundRect(5.6f, 9.4f, 5.4f, 4f, 1.5f)
                // Open, so it strokes only two edges: across the top and down the right side.
                p.poly(floatArrayOf(13f, 9.4f, 20.6f, 9.4f, 20.6f, 13.4f))
            }
            Glyph.LEVEL -> {
                p.roundRect(2.6f, 8.4f, 18.8f, 7.2f, 1.8f)
                p.line(6f, 8.4f, 6f, 15.6f); p.line(18f, 8.4f, 18f, 15.6f)
                p.circle(12f, 12f, 2.2f)
                // A bubble ring of radius 2.2 with a 0.6 dot at its centre, between marks at x 6
                // and 18.
                p.dot(12f, 12f, 0.6f)
            }
            Glyph.COMPASS -> {
                p.circle(12f, 12f, 8.6f)
                // A closed, filled four-point needle inside the ring.
                p.poly(floatArrayOf(15.4f, 8.6f, 9f, 11f, 10.6f, 15.4f, 15.4f, 13.4f), true, true)
            }
            Glyph.VIBRATE -> {
                p.roundRect(7.6f, 3.4f, 8.8f, 17.2f, 2f)
                p.line(5.4f, 8.4f, 5.4f, 15.6f); p.line(3.4f, 10.4f, 3.4f, 13.6f)
                p.line(18.6f, 8.4f, 18.6f, 15.6f); p.line(20.6f, 10.4f, 20.6f, 13.6f)
            }
            Glyph.DISK -> {
                // The top arc is the upper half of an ellipse centred at (12, 5.9), and the bottom
                // arc is the lower half of one centred at (12, 17.9). Both end at x 4 and 20, on
                // the side lines.
                p.arc(4f, 3.4f, 16f, 5f, 180f, 180f)
                p.line(4f, 6f, 4f, 18f); p.line(20f, 6f, 20f, 18f)
                p.arc(4f, 15.4f, 16f, 5f, 0f, 180f)
                p.dot(7.4f, 9.4f, 1.1f); p.dot(7.4f, 12.6f, 1.1f)
            }
            Glyph.SCREEN -> {
                p.roundRect(2.6f, 3.4f, 18.8f, 13f, 2f)
                p.line(8f, 20.6f, 16f, 20.6f); p.line(12f, 16.4f, 12f, 20.6f)
            }
            Glyph.DICE -> {
                p.roundRect(3f, 3f, 18f, 18f, 3.2f)
                // Four corner dots at 8 and 16 plus a centre dot: the five-face pattern.
                p.dot(8f, 8f, 1.6f); p.dot(16f, 16f, 1.6f); p.dot(16f, 8f, 1.6f); p.dot(8f, 16f, 1.6f); p.dot(12f, 12f, 1.6f)
            }
            Glyph.WHEEL -> {
                p.circle(12f, 12f, 8.4f)
                p.line(12f, 3.6f, 12f, 20.4f); p.line(3.6f, 12f, 20.4f, 12f)
                p.line(6f, 6f, 18f, 18f); p.line(18f, 6f, 6f, 18f)
                p.circle(12f, 12f, 1.6f, true)
            }
            Glyph.SPARKLE -> {
                // Each sparkle is a filled eight-point polygon whose points alternate between tips
                // and inner corners; the large one is centred at (9, 9) and the small one at (17,
                // 17.4).
                p.poly(
                    floatArrayOf(9f, 3f, 10.6f, 7.4f, 15f, 9f, 10.6f, 10.6f, 9f, 15f, 7.4f, 10.6f, 3f, 9f, 7.4f, 7.4f),
                    true, true,
                )
                p.poly(
                    floatArrayOf(17f, 13.4f, 18f, 16.4f, 21f, 17.4f, 18f, 18.4f, 17f, 21.4f, 16f, 18.4f, 13f, 17.4f, 16f, 16.4f),
                    true, true,
                )
            }
            Glyph.SMILE -> {
                p.circle(12f, 12f, 8.4f)
                p.dot(9f, 10f, 1.2f); p.dot(15f, 10f, 1.2f)
                // The mouth is the lower part of a circle centred at (12, 15) with radius 4.6,
                // with the sweep from 20° to 160° passing 90°.
                p.arc(7.4f, 10.4f, 9.2f, 9.2f, 20f, 140f)
            }
            Glyph.CHAT -> {
                // A closed seven-point bubble whose tail drops to (8, 19) between x 8 and 12.
                p.poly(floatArrayOf(3.4f, 5f, 20.6f, 5f, 20.6f, 15f, 12f, 15f, 8f, 19f, 8f, 15f, 3.4f, 15f), true)
                p.dot(8.6f, 10f, 1.1f); p.dot(12f, 10f, 1.1f); p.dot(15.4f, 10f, 1.1f)
            }
            Glyph.PERSON -> {
                p.circle(12f, 8f, 4f)
                p.poly(floatArrayOf(4.6f, 20.6f, 4.6f, 16.4f, 12f, 13.4f, 19.4f, 16.4f, 19.4f, 20.6f))
            }
            Glyph.CARD -> {
                p.roundRect(2.6f, 5f, 18.8f, 14f, 2f)
                p.circle(8f, 11f, 2.4f)
                // An open four-point shoulder line under the portrait ring, beside two text lines.
                p.poly(floatArrayOf(4.6f, 16.4f, 5.4f, 14f, 10.6f, 14f, 11.4f, 16.4f))
                p.line(14f, 9.4f, 19f, 9.4f); p.line(14f, 13f, 19f, 13f)
            }
            Glyph.QR -> {
                p.rect(3f, 3f, 6f, 6f); p.rect(15f, 3f, 6f, 6f); p.rect(3f, 15f, 6f, 6f)
                p.box(5.4f, 5.4f, 1.6f, 1.6f); p.box(17.4f, 5.4f, 1.6f, 1.6f); p.box(5.4f, 17.4f, 1.6f, 1.6f)
                p.box(15f, 15f, 2f, 2f); p.box(19f, 15f, 2f, 2f); p.box(15f, 19f, 2f, 2f); p.box(19f, 19f, 2f, 2f)
            }
            Glyph.BARCODE -> {
                p.box(3f, 4f, 1.4f, 16f); p.box(5.6f, 4f, 0.9f, 16f); p.box(7.8f, 4f, 2f, 16f)
                p.box(11.2f, 4f, 0.9f, 16f); p.box(13.4f, 4f, 1.6f, 16f); p.box(16.4f, 4f, 0.9f, 16f)
                p.box(18.4f, 4f, 2.4f, 16f)
            }
            Glyph.SHARE -> {
                p.circle(18f, 6f, 2.8f); p.circle(6f, 12f, 2.8f); p.circle(18f, 18f, 2.8f)
                // The connectors start and stop about 2.5 units from the ring centres, near their
                // 2.8 radius.
                p.line(8.4f, 10.6f, 15.6f, 7.4f); p.line(8.4f, 13.4f, 15.6f, 16.6f)
            }
            Glyph.LIST -> {
                p.line(7f, 6f, 20f, 6f); p.line(7f, 12f, 20f, 12f); p.line(7f, 18f, 20f, 18f)
                p.dot(4f, 6f, 1.2f); p.dot(4f, 12f, 1.2f); p.dot(4f, 18f, 1.2f)
            }
            Glyph.SEARCH -> {
                // The handle starts at (15, 15), 6.5 units from the lens centre, just outside the
                // radius of 6.2.
                p.circle(10.4f, 10.4f, 6.2f)
                p.line(15f, 15f, 20.4f, 20.4f)
            }
            Glyph.STAR -> {
                // Ten points alternating between outer tips and inner corners, closed and filled.
                p.poly(
                    floatArrayOf(12f, 3f, 14.6f, 8.8f, 20.8f, 9.4f, 16.2f, 13.6f, 17.6f, 20f, 12f, 16.8f, 6.4f, 20f, 7.8f, 13.6f, 3.2f, 9.4f, 9.4f, 8.8f),
                    true, true,
                )
            }
            Glyph.FOLDER -> {
                p.poly(floatArrayOf(3f, 6f, 8.4f, 6f, 10f, 8f, 21f, 8f, 21f, 19f, 3f, 19f), true)
            }
            Glyph.TRASH -> {
                // A closed tapered can, a lid line, an open handle drawn from three lines, and two
                // slots.
                p.poly(floatArrayOf(5f, 6.4f, 19f, 6.4f, 17.4f, 21f, 6.6f, 21f), true)
                p.line(3.4f, 6.4f, 20.6f, 6.4f)
                p.line(9f, 6.4f, 9.6f, 3.4f); p.line(15f, 6.4f, 14.4f, 3.4f); p.line(9.6f, 3.4f, 14.4f, 3.4f)
                p.line(10f, 10f, 10f, 17f); p.line(14f, 10f, 14f, 17f)
            }
            Glyph.PEN -> {
                p.poly(floatArrayOf(4f, 20f, 6.4f, 14f, 15.4f, 5f, 19f, 8.6f, 10f, 17.6f), true)
                p.line(13.4f, 7f, 17f, 10.6f)
                // The filled tip reuses the outline points (4, 20), (6.4, 14) and (10, 17.6), so
                // it fills the outline's pointed end.
                p.poly(floatArrayOf(4f, 20f, 6.4f, 14f, 10f, 17.6f), true, true)
            }
            Glyph.DIFF -> {
                p.roundRect(2.6f, 4f, 7.6f, 16f, 1.6f)
                p.roundRect(13.8f, 4f, 7.6f, 16f, 1.6f)
                p.line(4.6f, 9f, 8.2f, 9f); p.line(4.6f, 13f, 8.2f, 13f)
                p.line(15.8f, 9f, 19.4f, 9f); p.line(15.8f, 13f, 19.4f, 13f)
                // The right pane gets a third line at y = 17 that the left pane lacks.
                p.line(15.8f, 17f, 19.4f, 17f)
            }
            Glyph.PLAY -> {
                p.poly(floatArrayOf(6f, 4f, 19.4f, 12f, 6f, 20f), true, true)
            }
            Glyph.PAUSE -> {
                // Two 4 × 16 bars, 4 units apart.
                p.box(6f, 4f, 4f, 16f); p.box(14f, 4f, 4f, 16f)
            }
            Glyph.SKIP -> {
                // A filled triangle followed by a bar that starts 3 units past its apex at x = 14.
                p.poly(floatArrayOf(5f, 5f, 14f, 12f, 5f, 19f), true, true)
                p.box(17f, 5f, 2.6f, 14f)
            }
        }
    }

    /** 字形绘制器。所有坐标经 [unit] 缩放，描边宽度固定为 [strokeWidth]。 */
    private class ShapeDrawer(
        val s: DrawScope,
        val unit: Float,
        val color: Color,
        val strokeWidth: Float,
    ) {
        /** 在 ([x1],[y1]) → ([x2],[y2]) 绘制笔画线段。 */
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            // Endpoints are scaled by unit, but strokeWidth is used as given, since invoke already
            // scaled it. drawLine keeps its default butt cap, so the stroke stops flush at each
            // endpoint, unlike the round-capped arc and poly strokes.
            s.drawLine(
                color, Offset(unit * x1, unit * y1), Offset(unit * x2, unit * y2),
                strokeWidth = strokeWidth,
            )
        }

        /** 圆角矩形。[fill] 为 true 则实心，否则仅描边。 */
        fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float = 1.7f, fill: Boolean = false) {
            // Offset is the top-left corner and Size the full extent. The corner radius scales
            // too, so r = 1.7 with unit = 2 gives 3.4 px. The stroke is centred on the outline, so
            // half of it lies outside the given box.
            s.drawRoundRect(
                color, Offset(unit * x, unit * y), Size(unit * w, unit * h), CornerRadius(unit * r),
                style = if (fill) Fill else Stroke(strokeWidth),
            )
        }

        /** 描边矩形。 */
        fun rect(x: Float, y: Float, w: Float, h: Float) {
            // Stroke keeps its default miter join, so these corners stay sharp, unlike poly's
            // round joins.
            s.drawRect(
                color, Offset(unit * x, unit * y), Size(unit * w, unit * h),
                style = Stroke(strokeWidth),
            )
        }

        /** 实心矩形。 */
        fun box(x: Float, y: Float, w: Float, h: Float) {
            // With no outline, the filled area is exactly the scaled box, with nothing spilling
            // past its edges as a stroke would.
            s.drawRect(
                color, Offset(unit * x, unit * y), Size(unit * w, unit * h), style = Fill,
            )
        }

        /** 圆。[fill] 为 true 则实心，否则仅描边。 */
        fun circle(cx: Float, cy: Float, r: Float, fill: Boolean = false) {
            // drawCircle takes the radius before the centre; both are scaled.
            s.drawCircle(
                color, unit * r, Offset(unit * cx, unit * cy),
                style = if (fill) Fill else Stroke(strokeWidth),
            )
        }

        /** 实心圆点。 */
        fun dot(cx: Float, cy: Float, r: Float = 1f) {
            // Filled, so strokeWidth plays no part; the default radius is 1 unit.
            s.drawCircle(color, unit * r, Offset(unit * cx, unit * cy), style = Fill)
        }

        /** 弧形（圆头描边）。[startDeg] 与 [sweepDeg] 以度为单位。 */
        fun arc(x: Float, y: Float, w: Float, h: Float, startDeg: Float, sweepDeg: Float) {
            // useCenter = false draws only the curve, with no wedge lines to the centre. The curve
            // follows the ellipse inscribed in the scaled box, and the angles stay unscaled,
            // running clockwise from 3 o'clock, so 90° is the bottom and 270° the top.
            s.drawArc(
                color, startDeg, sweepDeg, false,
                Offset(unit * x, unit * y), Size(unit * w, unit * h),
                style = Stroke(strokeWidth, cap = StrokeCap.Round),
            )
        }

        /** 折线/多边形路径。[close] 闭合，[fill] 实心。 */
        fun poly(v: FloatArray, close: Boolean = false, fill: Boolean = false) {
            // Each pair v[2k], v[2k + 1] is one point. v[0] and v[1] are read unconditionally, so
            // an array with fewer than two values throws ArrayIndexOutOfBoundsException.
            val path = Path()
            path.moveTo(v[0] * unit, v[1] * unit)
            var i = 2
            // The i + 1 < v.size test stops at the last complete pair, so a trailing odd value is
            // ignored; for example, a size of 7 draws through v[4], v[5] and skips v[6].
            while (i + 1 < v.size) { path.lineTo(v[i] * unit, v[i + 1] * unit); i += 2 }
            // close adds the segment back to the first point, so the stroke joins there. Every
            // call in invoke that passes fill = true also passes close = true.
            if (close) path.close()
            // Round caps and joins apply only when stroking. They round the ends and bends of the
            // open chevrons and corners used throughout invoke.
            s.drawPath(
                path, color,
                style = if (fill) Fill else Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        /** 虚线笔画。 */
        fun dash(x1: Float, y1: Float, x2: Float, y2: Float) {
            // The dash intervals scale with unit: 1.4 units on, then 1.4 off, with phase 0, so the
            // line starts with a dash.
            s.drawLine(
                color, Offset(unit * x1, unit * y1), Offset(unit * x2, unit * y2),
                strokeWidth = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(unit * 1.4f, unit * 1.4f), 0f),
            )
        }
    }
}
