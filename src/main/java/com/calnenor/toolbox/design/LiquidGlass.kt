/*
 * Draws a frosted, refracting glass plate over a live snapshot of whatever sits behind it.
 * glassCapture records a composable's drawing into the GraphicsLayer held by a GlassBackdrop and
 * stores that composable's coordinates. GlassPlate then lays out a box enlarged by a bleed margin,
 * shifts the snapshot into that box's coordinates, draws it behind, and lets a RenderEffect from
 * rememberGlassEffect blur or refract it. glassRung picks the tier that can actually run, and a
 * failed shader build sets the shared agslBroken flag so later calls drop to BLUR. Until the
 * capture side has been positioned, the plate draws a solid fallback instead of the snapshot.
 */
package com.calnenor.toolbox.design

import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.GlassQuality
import com.calnenor.toolbox.ui.LocalGlass

/** AGSL 着色器一旦构建失败就记下来，之后整体降到 BLUR。 */
private var agslBroken = false

private val LightVeil = Color(0xFFF7F7F8)
private val DarkVeil = Color(0xFF121A20)

/**
 * Stays true until a refract build throws inside rememberGlassEffect, and nothing in this file
 * sets the flag back afterwards.
 */
fun glassAgslHealthy(): Boolean = !agslBroken

/** 按系统版本和 AGSL 是否可用，把想要的档位降到实际能跑的档位。 */
fun glassRung(quality: GlassQuality): GlassQuality {
    // FLAT is honoured on every API level, so callers can always force the cheapest path.
    if (quality == GlassQuality.FLAT) {
        return GlassQuality.FLAT
    }
    // Example: REFRACT on API 33 with a healthy shader stays REFRACT, but drops to BLUR on API
    // 31–32 or once agslBroken is set, and to FLAT below 31; a BLUR request on 33 stays BLUR.
    return if (Build.VERSION.SDK_INT >= 33 && !agslBroken) quality
    else if (Build.VERSION.SDK_INT >= 31) GlassQuality.BLUR
    else GlassQuality.FLAT
}

@Composable
fun rememberGlassBackdrop(quality: GlassQuality): GlassBackdrop {
    val rung = glassRung(quality)
    // FLAT gets no layer, so glassCapture records nothing and GlassPlate falls through to its
    // solid branch.
    val layer = if (rung == GlassQuality.FLAT) null else rememberGraphicsLayer()
    // Keyed on rung and layer so a tier change yields a fresh backdrop bound to the matching
    // layer.
    return remember(rung, layer) { GlassBackdrop(layer) }
}

/**
 * 背景快照抓取点：记下自身坐标，并把自己的画面录进 backdrop 的图层，
 * 再原样画出来，供上层的玻璃底板采样。
 */
fun Modifier.glassCapture(backdrop: GlassBackdrop): Modifier {
    val l = backdrop.layer
    // Coordinates are refreshed on every placement and serve as the root that GlassPlate measures
    // its own offset against.
    return onGloballyPositioned { backdrop.coords = it }
        .then(
            if (l == null) Modifier
            else Modifier.drawWithContent {
                // 录制失败也照常把内容画出来
                runCatching {
                    // record replays the content into the layer only; the drawContent call below
                    // is what actually puts it on screen.
                    l.record { this@drawWithContent.drawContent() }
                }
                drawContent()
            },
        )
}

/**
 * 画背光折射玻璃的底板（AGSL 梯度域折射）。
 *
 * 降级链：REFRACT → BLUR → FLAT，全程只是换掉单个 [RenderEffect]。
 *
 * [pill] 非空时拿它当第二张 SDF，和圆角条用 smin 融合，
 * 两块边缘靠近时长出一条颈。
 */
@Composable
fun GlassPlate(
    backdrop: GlassBackdrop,
    modifier: Modifier = Modifier,
    quality: GlassQuality = LocalGlass.current,
    cornerRadius: Dp = 28.dp,
    lensHeight: Dp = 12.dp,
    ior: Float = 1.4f,
    refractScale: Float = 0.30f,
    dispersion: Float = 0.02f,
    blurRadius: Dp = 4.dp,
    lensAmount: Dp = 6.dp,
    pill: PillSpec? = null,
    tint: Color = if (tokens().dark) DarkVeil else LightVeil,
    tintAlpha: Float = if (tokens().dark) 0.62f else 0.52f,
    content: @Composable () -> Unit,
) {
    val t = tokens()
    val density = LocalDensity.current
    val rung = glassRung(quality)
    val layer = backdrop.layer
    val shape = SquircleShape(cornerRadius.px())
    // 四周外扩的量
    val bleed = lensHeight + 8.dp
    // Offset.Unspecified means not yet positioned. The drawBehind branches test isSpecified to tell
    // whether the snapshot offset is known.
    val drawOffset = remember { mutableStateOf(Offset.Unspecified) }

    // The clip trims the child box, which overhangs by bleed on every side, back to the squircle
    // outline.
    Box(modifier = modifier.clip(shape), contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            with(density) {
                // Plate size includes bleed on both sides, e.g. 360dp wide with lensHeight 12dp
                // gives bleed 20dp and a 400dp plate.
                val plateW = (maxWidth + bleed * 2).toPx()
                val plateH = (maxHeight + bleed * 2).toPx()
                val innerW = maxWidth.toPx()
                // The unbled height feeds both the pill's vertical centre and the displacement cap
                // uMaxD.
                val shortSide = maxHeight.toPx()
                val bleedPx = bleed.toPx()
                val radiusPx = cornerRadius.toPx()
                val thicknessPx = lensHeight.toPx()
                val blurPx = blurRadius.toPx()
                // 药丸中心 x = 选中项中心（占宽比例）× 底板宽；没有药丸时挪到画面外
                val px3 = if (pill != null) pill.centerFraction.coerceIn(0f, 1f) * innerW
                          else -4000f
                // With no pill these 10px placeholders pair with the -4000 centre, keeping the
                // pill distance field far outside the plate.
                val px2 = if (pill != null) (pill.width / 2).toPx() else 10f
                val py2 = if (pill != null) (pill.height / 2).toPx() else 10f
                val pr2 = if (pill != null) pill.corner.toPx() else 10f
                // Example: a null centerFractionY on a 64px bar gives 0.5 × 64 = 32px.
                val pcy = (pill?.centerFractionY ?: 0.5f).coerceIn(0f, 1f) * shortSide
                // 融合颈的宽窄
                val blendPx = lensAmount.toPx()

                // Null here for FLAT, pre-S, a plate of 2px or less, or any build failure, which
                // routes drawing to the effect-free branches below.
                val shader = rememberGlassEffect(
                    rung, plateW, plateH, shortSide, bleedPx, radiusPx, thicknessPx, ior,
                    refractScale, dispersion, density.density, blurPx, tint, tintAlpha, t.dark,
                    px3, px2, py2, pr2, pcy, blendPx,
                )

                // 向四周外扩 bleed，再往回挪 bleed 对准原位
                Box(
                    modifier = Modifier
                        .offset(-bleed, -bleed)
                        .requiredSize(maxWidth + bleed * 2, maxHeight + bleed * 2)
                        .onGloballyPositioned { c ->
                            backdrop.coords?.let { root ->
                                drawOffset.value = root.localPositionOf(c, Offset.Zero)
                            }
                        }
                        .then(
                            if (shader != null) Modifier.graphicsLayerEffect(
                                shader
                            ) else Modifier
                        )
                        .drawBehind {
                            // With an effect, only the raw snapshot is drawn; blur, refraction and
                            // the veil all come from the RenderEffect.
                            if (shader != null && layer != null &&
                                drawOffset.value.isSpecified
                            ) {
                                // 把背景快照挪到本盒坐标下画，交给 effect 处理
                                val ox = -drawOffset.value.x
                                val oy = -drawOffset.value.y
                                // Shifting by the negative offset puts the snapshot pixel under
                                // this box at its origin, e.g. a box at (16, 700) in capture space
                                // draws the layer at (-16, -700).
                                drawContext.transform.translate(ox, oy)
                                try {
                                    drawLayer(layer)
                                } finally {
                                    drawContext.transform.translate(-ox, -oy)
                                }
                            } else if (layer != null && drawOffset.value.isSpecified) {
                                val ox = -drawOffset.value.x
                                val oy = -drawOffset.value.y
                                drawContext.transform.translate(ox, oy)
                                try {
                                    drawLayer(layer)
                                } finally {
                                    drawContext.transform.translate(-ox, -oy)
                                }
                                // 图层在但没有 effect：快照上直接盖底色和纱
                                drawRect(t.barSurface.copy(alpha = 0.86f))
                                drawRect(tint.copy(alpha = tintAlpha))
                                sheenOnly(t)
                            } else {
                                // 快照没接上：纯色兜底，绝不透明露底层
                                drawRect(t.barSurface)
                                // The veil is drawn at 80% of tintAlpha over the opaque surface,
                                // so nothing behind shows through.
                                drawRect(tint.copy(alpha = tintAlpha * 0.8f))
                                flatRim(t)
                            }
                        },
                )
            }
        }
        // Content is composed after the plate box inside the clipped parent, so it draws above the
        // glass.
        content()
    }
}

@Composable
private fun Modifier.graphicsLayerEffect(fx: RenderEffect): Modifier {
    // Keyed on fx so the same lambda instance, and thus an unchanged layer block, is reused while
    // the effect stays the same.
    val block: GraphicsLayerScope.() -> Unit = remember(fx) { { renderEffect = fx } }
    return this.then(Modifier.graphicsLayer(block))
}

/** 折射不可用时只留玻璃的亮边质感（不当轮廓线）。 */
private fun DrawScope.sheenOnly(t: CalnenorTokens) {
    // Runs top to bottom: 0.13 alpha at the top edge, 0.02 at 42%, fully transparent from 72%
    // down.
    drawRect(
        brush = Brush.verticalGradient(
            0f to t.rimHi.copy(alpha = 0.13f),
            0.42f to t.rimHi.copy(alpha = 0.02f),
            0.72f to Color.Transparent,
        ),
    )
}

/** FLAT 档：纯轮廓边，无厚度无折射。 */
private fun DrawScope.flatRim(t: CalnenorTokens) {
    // The 1.2px strokes are centred 0.6px inside the top edge and 0.8px inside the bottom edge, so
    // they sit inside the clip rather than half outside.
    drawLine(t.rimHi, Offset(0f, 0.6f), Offset(size.width, 0.6f), 1.2f)
    drawLine(
        if (t.dark) Color(0x59000000) else Color(0x14000000), Offset(0f, size.height - 0.8f),
        Offset(size.width, size.height - 0.8f), 1.2f,
    )
    drawRect(
        brush = Brush.verticalGradient(
            0f to t.rimHi.copy(alpha = 0.10f), 0.42f to Color.Transparent,
        ),
        size = size,
    )
}

@Composable
private fun rememberGlassEffect(
    rung: GlassQuality,
    plateW: Float,
    plateH: Float,
    shortSide: Float,
    inset: Float,
    radius: Float,
    thickness: Float,
    ior: Float,
    refractScale: Float,
    dispersion: Float,
    dpr: Float,
    blurPx: Float,
    tint: Color,
    tintAlpha: Float,
    dark: Boolean,
    // 第二块（药丸）：没有药丸时 pillCx 送 -4000，把它挪到画面外
    pillCx: Float,
    pillHx: Float,
    pillHy: Float,
    pillCr: Float,
    pillCy: Float,
    blendPx: Float,
): RenderEffect? {
    // The integer sizes are the remember keys, so fractional pixel jitter does not rebuild the
    // effect, while the float sizes still go to the shader.
    val w = plateW.toInt()
    val h = plateH.toInt()
    return remember(
        rung, w, h, inset, radius, thickness, ior, refractScale, dispersion, dpr,
        blurPx, tintAlpha, dark, pillCx, pillHx, pillHy, pillCr, pillCy, blendPx,
    ) {
        // The size guard covers the very first passes, when the constraints can still be near
        // zero.
        if (rung == GlassQuality.FLAT || Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || w <= 2 || h <= 2) {
            return@remember null
        }
        runCatching {
            // The blur is built on every path: it is the BLUR tier's whole effect, the fallback
            // after a shader failure, and the inner stage of the refract chain.
            val blur = android.graphics.RenderEffect.createBlurEffect(
                blurPx, blurPx, Shader.TileMode.CLAMP,
            )
            val out = if (rung == GlassQuality.REFRACT && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The inner runCatching isolates shader failures: the flag makes later glassRung
                // calls return BLUR, and this build returns plain blur at once.
                runCatching {
                    buildRefractEffect(
                        plateW, plateH, shortSide, inset, radius, thickness, ior, refractScale,
                        dispersion, dpr, blendPx, pillCx, pillCy, pillHx, pillHy, pillCr,
                        tint, tintAlpha, dark, blur,
                    )
                }.getOrElse {
                    // AGSL 不可用：记下来，退回纯模糊
                    agslBroken = true
                    blur
                }
            } else blur
            // The outer runCatching turns any other failure, such as blur creation, into null and
            // so into the non-effect drawing path.
            out.asComposeRenderEffect()
        }.getOrNull()
    }
}

/** 构造折射 effect：先模糊，再过 AGSL 折射着色器。 */
private fun buildRefractEffect(
    plateW: Float, plateH: Float, shortSide: Float, inset: Float, radius: Float,
    thickness: Float, ior: Float, rs: Float, ca: Float, dpr: Float, blendPx: Float,
    pillCx: Float, pillCy: Float, pillHx: Float, pillHy: Float, pillCr: Float,
    tint: Color, tintAlpha: Float, dark: Boolean, blur: android.graphics.RenderEffect,
): android.graphics.RenderEffect {
    // Example: a 400×104 plate with inset 20 gives bezHalf 32; with radius 28, r = 28, zone =
    // min(42.78, 32) = 32, pmr = 1 − 28/32 × 0.29289323 ≈ 0.7437, and kk = −1/log2(0.7437) ≈ 2.34.
    val bezHalf = (kotlin.math.min(plateW, plateH) * 0.5f) - inset
    val r = kotlin.math.min(radius, bezHalf)
    val zone = kotlin.math.min(r * 1.528f, bezHalf)
    // A near-zero zone falls back to exponent 2, and clamping pmr into [0.5, 0.9999] keeps the log
    // negative and finite, so kk stays between 1 and about 6931 before the 2–12 clamp.
    val kk = if (zone < 0.01f) 2f else {
        val pmr = (1f - r / zone * 0.29289323f).coerceIn(0.5f, 0.9999f)
        (-1.0 / (kotlin.math.ln(pmr.toDouble()) / kotlin.math.ln(2.0))).toFloat()
    }
    // A compile or uniform-binding exception thrown in this function reaches the inner runCatching
    // in rememberGlassEffect.
    val sh = RuntimeShader(GLSL)
    // Names must match the uniform declarations in GLSL; callUniform returns silently when no
    // method name succeeds.
    sh.uniform2f("uSize", plateW, plateH)
    sh.uniform1f("uInset", inset)
    sh.uniform1f("uCorner", radius)
    sh.uniform1f("uZone", zone)
    sh.uniform1f("uN", kk.coerceIn(2f, 12f))
    // 厚度封顶在半短边的 0.9 倍
    sh.uniform1f("uThick", minOf(thickness, bezHalf * 0.9f))
    sh.uniform1f("uIor", ior)
    sh.uniform1f("uRs", rs)
    // 色散系数
    sh.uniform1f("uCa", ca)
    sh.uniform1f("uDpr", dpr)
    // 位移封顶：底栏半高的 30%
    sh.uniform1f("uMaxD", shortSide * 0.5f * 0.30f)
    // In y-down screen coordinates this vector points up and to the left, which is the side the
    // shader lights.
    sh.uniform2f("uLight", -0.52f, -0.85f)
    // The fourth component carries tintAlpha, which veil uses as the base mix amount toward the
    // tint colour.
    sh.uniform4f("uTint", tint.red, tint.green, tint.blue, tintAlpha)
    sh.uniform1f("uSat", if (dark) 1.32f else 1.22f)
    sh.uniform1f("uSpec", if (dark) 0.62f else 0.44f)
    sh.uniform1f("uFresnel", if (dark) 1.25f else 0.95f)
    sh.uniform1f("uAbsorb", if (dark) 0.30f else 0.38f)
    // 药丸：本地像素
    val pr = kotlin.math.min(pillHx, pillHy).coerceAtLeast(1f)
    val pradius = kotlin.math.min(pillCr, pr)
    val pzone = kotlin.math.min(pradius * 1.528f, pr)
    val pkk = if (pzone < 0.01f) 2f else {
        val pmr = (1f - pradius / pzone * 0.29289323f).coerceIn(0.5f, 0.9999f)
        (-1.0 / (kotlin.math.ln(pmr.toDouble()) / kotlin.math.ln(2.0))).toFloat()
    }
    // 圆心换到 shader 坐标系：bar 本地原点在扩展盘里偏移 inset，
    // 再减去半个盘（shader 里的 p 以盘中心为原点）
    sh.uniform2f("uPillC", pillCx + inset - plateW * 0.5f, pillCy + inset - plateH * 0.5f)
    sh.uniform2f("uPillH", pillHx, pillHy)
    sh.uniform1f("uPillZone", pzone)
    sh.uniform1f("uPillN", pkk.coerceIn(2f, 12f))
    sh.uniform1f("uBlend", blendPx)
    sh.uniform1f("uLift", if (dark) 0.85f else 0.72f)
    // In createChainEffect the second argument is the inner effect, so the blur runs first and the
    // shader's content samples the blurred image.
    return android.graphics.RenderEffect.createChainEffect(
        android.graphics.RenderEffect.createRuntimeShaderEffect(sh, "content"),
        blur,
    )
}

/**
 * 玻璃上的选中药丸：只是一块裁成圆角、铺 glassTint 的 Box，
 * 不碰任何 RenderEffect。
 */
@Composable
fun GlassPill(
    modifier: Modifier = Modifier,
    radius: Dp = 18.dp,
) {
    val t = tokens()
    // Only a clip and a fill are used here, so the pill looks the same on every quality tier.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(radius))
            .background(t.glassTint),
    )
}

private fun Any.uniform1f(name: String, v: Float) {
    // The receiver is typed Any, so the setter is looked up by name at run time; names are tried
    // in order and the first one that succeeds wins.
    callUniform(this, name, arrayOf("setFloat", "setFloatUniform"), floatArrayOf(v))
}

private fun Any.uniform2f(name: String, a: Float, b: Float) {
    callUniform(this, name, arrayOf("setFloat2", "setFloatUniform"), floatArrayOf(a, b))
}

private fun Any.uniform4f(name: String, a: Float, b: Float, c: Float, d: Float) {
    callUniform(this, name, arrayOf("setFloat4", "setFloatUniform"), floatArrayOf(a, b, c, d))
}

/** 反射设置 uniform：依次尝试各个方法名，第一个调用成功即止。 */
private fun callUniform(target: Any, name: String, names: Array<String>, values: FloatArray) {
    // The signature is String followed by one primitive float per value, e.g. uniform2f looks up
    // (String, float, float).
    val types = Array<Class<*>>(values.size + 1) { i ->
        if (i == 0) String::class.java else Float::class.javaPrimitiveType!!
    }
    // The float values are boxed into the args array in the same order as the parameter types.
    val args = arrayOfNulls<Any>(values.size + 1).also {
        it[0] = name
        values.forEachIndexed { i, v -> it[i + 1] = v }
    }
    for (n in names) {
        // Any exception, whether a missing method or a failed invocation, counts as false and
        // moves on to the next name.
        val ok = runCatching {
            target.javaClass.getMethod(n, *types).invoke(target, *args)
            true
        }.getOrDefault(false)
        if (ok) return
    }
}

/**
 * AGSL source: p is measured from the plate centre, and the surface is the smooth union (smin,
 * width uBlend) of the bar and pill superellipse-corner distance fields. Pixels beyond the
 * antialias band return transparent, and the deep interior copies veiled content with no
 * displacement. In the lens band, a finite-difference gradient gives a normal, refraction offsets
 * three colour samples for dispersion, the offset is capped at uMaxD and faded toward the core,
 * and then rim absorption, a one-sided highlight arc, Fresnel edge light and the pill lift are
 * layered on.
 */
private const val GLSL = """
uniform shader content;
uniform float2 uSize;
uniform float uInset;
uniform float uCorner;
uniform float uZone;
uniform float uN;
uniform float uThick;
uniform float uIor;
uniform float uRs;
uniform float uCa;
uniform float uDpr;
uniform float uMaxD;
uniform float2 uLight;
uniform float4 uTint;
uniform float uSat;
uniform float uSpec;
uniform float uFresnel;
uniform float uAbsorb;
uniform float2 uPillC;
uniform float2 uPillH;
uniform float uPillZone;
uniform float uPillN;
uniform float uBlend;
uniform float uLift;

float sdShape(float2 p, float2 b, float zone, float n) {
    float2 q = abs(p) - b + float2(zone);
    float2 m = max(q, float2(0.0));
    float M = max(m.x, m.y);
    float corner = 0.0;
    if (M > 1e-4) {
        float2 mn = m / M;
        corner = M * pow(pow(mn.x, n) + pow(mn.y, n), 1.0 / n);
    }
    return min(max(q.x, q.y), 0.0) + corner - zone;
}

float sdBar(float2 p) {
    return sdShape(p, uSize * 0.5 - float2(uInset), uZone, uN);
}

// 选中项那块玻璃药丸：和底栏同处一层，边缘带互相靠过来时长成一条颈
float sdPill(float2 p) {
    return sdShape(p - uPillC, uPillH, uPillZone, uPillN);
}

// k=0 时严格等于 min（两块互不相干的玻璃）；k 越大融合颈越长，这就是 liquid 的来源
float smin(float a, float b, float k) {
    if (k <= 0.0) return min(a, b);
    // g 必须夹到 1：药丸整个泡在底栏里，a、b 同时很负时原式会把距离减到离谱，
    // 梯度和 nCos 跟着不对，芯子会长出一圈假折射。夹住之后只在两处边缘靠近时才有颈
    float g = clamp((k - a - b) / k, 0.0, 1.0);
    return min(a, b) - g * g * k * 0.25;
}

float sdSq(float2 p) {
    return smin(sdBar(p), sdPill(p), uBlend);
}

float2 gradAt(float2 p) {
    float e = max(uDpr / 3.0, 0.5);
    float dx = (sdSq(p + float2(e, 0.0)) - sdSq(p - float2(e, 0.0))) / (2.0 * e);
    float dy = (sdSq(p + float2(0.0, e)) - sdSq(p - float2(0.0, e))) / (2.0 * e);
    return float2(dx, dy);
}

float3 veil(float3 c) {
    float lum = dot(c, float3(0.2126, 0.7152, 0.0722));
    float3 s = mix(float3(lum), c, uSat);
    // 内容自适应：背景离这层纱自己的亮度越远，纱补得越厚。
    // 浅色模式是白纱（压住底下滚过的深色行），深色模式是深纱（压住亮行），
    // 玻璃上的字要在「已经被磨砂折射过的最坏背景」上量到 4.5:1，不能只按平均色算
    float tl = dot(uTint.rgb, float3(0.2126, 0.7152, 0.0722));
    float adapt = 0.85 + 0.55 * clamp(abs(lum - tl) / (128.0 / 255.0), 0.0, 1.0);
    return mix(s, uTint.rgb, clamp(uTint.a * adapt, 0.0, 0.93));
}

half4 main(float2 coord) {
    float2 p = coord - uSize * 0.5;
    float sm = 1.5 * max(1.0, uDpr);
    float sd = sdSq(p);
    if (sd > sm) {
        return half4(0.0);
    }
    // 平面芯子：位移恒为 0，整段梯度/refract 跳过（省一大片采样）
    if (sd < -(uThick + sm)) {
        half4 c = content.eval(coord);
        return half4(veil(float3(c.rgb)), 1.0);
    }
    float2 g = gradAt(p);
    float gm = max(length(g), 0.0001);
    float sdN = sd / gm;
    float alpha = smoothstep(sm * 0.5, -sm * 0.5, sdN);
    if (alpha < 0.01) {
        return half4(0.0);
    }
    float x = uThick + sdN;
    float height = (sdN < -uThick) ? uThick : sqrt(max(0.0, uThick * uThick - x * x));
    float nCos = clamp((uThick + sdN) / uThick, 0.0, 1.0);
    float2 nXY = (g / gm) * nCos;
    float nl = length(nXY);
    if (nl > 0.999) {
        nXY = nXY * (0.999 / nl);
        nl = 0.999;
    }
    float3 N = normalize(float3(nXY.x, nXY.y, sqrt(max(0.0, 1.0 - nl * nl))));
    float3 T = refract(float3(0.0, 0.0, -1.0), N, 1.0 / uIor);
    float2 disp = T.xy * (height + uThick * 8.0) / max(0.001, abs(T.z));
    disp *= uRs;
    // 位移必须夹上限，且上限挂在玻璃自身半高上：不夹的话 rim 会采到几十像素外，
    // 边缘变成「把别处内容搬过来」的脏色块
    float dl = length(disp);
    if (dl > uMaxD) {
        disp *= uMaxD / dl;
    }
    // 带内剖面在快路径边界上必须先归零再跳进「芯子直接照抄」那条分支，
    // 不然那一圈会留下几像素的台阶，看着像玻璃里嵌了一道环
    // 用原始 sd（和上面那条快路径判据同一个量）来淡出，边界上才真正连续
    disp *= smoothstep(-(uThick + sm), -uThick * 0.4, sd);
    float3 col = float3(
        content.eval(coord + disp * (1.0 + uCa * 0.5)).r,
        content.eval(coord + disp).g,
        content.eval(coord + disp * (1.0 - uCa * 0.5)).b
    );
    col = veil(col);

    float nH = clamp(height / uThick, 0.0, 1.0);
    float edgeFactor = 1.0 - smoothstep(0.0, 0.62, nH);
    float2 aniso = nXY / max(length(nXY), 0.0001);
    // meniscus 暗边：受光侧吸收弱（被高光补掉了），背光侧强
    float rRim = 1.0 - nH;
    float rimThickness = 1.0 - sqrt(max(0.0, 1.0 - rRim * rRim));
    float lit = dot(aniso, uLight);
    // 受光侧吸收弱、背光侧强是物理的；但差比拉到 1.4/0.6 会读成「右下角有一条暗描边」，收到 1.25/0.8
    float dirScale = mix(1.25, 0.8, lit * 0.5 + 0.5);
    col *= max(0.0, 1.0 - sqrt(rimThickness) * uAbsorb * dirScale);
    // 高光只走受光那一侧的一段弧（约 ±60°），另外三个方向淡到没有。
    // 整圈都亮就是描边 —— 那是「液态玻璃做成贴纸」最常见的一种错
    float litPos = max(lit, 0.0);
    float arc = smoothstep(0.25, 0.90, lit);
    float raw = litPos * sqrt(litPos) * uSpec * 3.0 * edgeFactor * 0.8;
    float br = raw / (1.0 + raw) * arc;
    col = mix(col, min(col * 1.5 + float3(0.22), float3(1.0)), br);
    // 掠射亮边跟着同一段弧走，不给背光侧补一条线
    col += float3((1.0 - N.z) * edgeFactor * 0.12 * uFresnel * arc);
    // 选中那块胶囊：苹果的处理是「胶囊里更霜更亮一档」，不是贴一圈描边。
    // 所以这里在胶囊内再补一层同色纱底（浅色更白、深色更暗），边缘靠前面那圈折射带自己说
    float inPill = smoothstep(sm, -sm, sdPill(p));
    col = mix(col, uTint.rgb, clamp(inPill * uLift * 0.34, 0.0, 0.6));
    return half4(clamp(col, float3(0.0), float3(1.0)), alpha);
}
"""
