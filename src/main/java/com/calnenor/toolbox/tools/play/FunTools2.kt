/*
 * Builds the second set of fun tools as ToolDescriptor entries: a typewriter key sound, a seeded
 * tarot draw, a truth-or-dare picker, a random gallery wallpaper and a recoloured QR image. Each
 * screen keeps its state in remembered Compose holders. Slow or blocking work is handed elsewhere:
 * key clicks go to ClickPlayer's single background thread, and wallpaper and QR actions run in
 * coroutines launched from the screen's scope. The tarot spread is recomputed by drawCards
 * whenever the seed or mode changes. The gallery helpers, countImages, pickImage, pickRandomImage
 * and decodeLimited, work on plain Context and Bitmap values, and restyle turns a QR bitmap into
 * the image a QrPlan describes.
 */
package com.calnenor.toolbox.tools.play

import android.Manifest
import android.app.WallpaperManager
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.Chip
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.textTool
import java.util.concurrent.Executors
import kotlin.io.use
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 娱乐工具（二）。
 */
object FunTools2 {

    /**
     * Initialised before the question pools and ARCANA further down the object. That order works
     * only because those lists are read inside the tool lambdas, which run after the object has
     * finished initialising.
     */
    val list: List<ToolDescriptor> = listOf(
        // 1. 打字机音效
        live(
            id = "keysound", title = "打字机音效",
            summary = "每敲一个字响一声，三种键盘手感，声音全部现场合成",
            keywords = listOf("dashu", "yinxiao", "jianpan", "打字机"),
            tier = Tier.MEDIA
        ) { TypewriterBody() },

        // 2. 塔罗骰子
        live(
            id = "tarot2", title = "塔罗骰子",
            summary = "大阿卡纳 22 张，抽单张或三张牌阵，给种子号可以复现",
            keywords = listOf("taluo", "tarot", "paizhen", "抽牌"),
            tier = Tier.PURE
        ) { TarotBody() },

        // 3. 真心话抽签
        textTool(
            category = Category.FUN, id = "draw2",
            title = "真心话抽签",
            summary = "一次抽一条真心话加一条大冒险，并转瓶点一个号",
            keywords = listOf("zhenxinhua", "damaoxian", "chouqian", "zhuanping"),
            fields = arrayOf(
                FieldSpec.Choice("尺度", listOf("温和", "普通")),
                FieldSpec.Text("人数", default = "5"),
                FieldSpec.Text("玩家名前缀（可留空）", default = "")
            ),
            button = "抽一次并转瓶"
        ) {
            // Index 0 of the two-item choice is the mild level, so any other answer selects the
            // normal pools.
            val mild = indexOf("尺度", listOf("温和", "普通")) == 0
            // The player count is clamped, so an entry of 1 becomes 2 and 100 becomes 30.
            val n = int("人数", 5).coerceIn(2, 30)
            val prefix = text("玩家名前缀（可留空）")
            val truth = if (mild) TRUTH_MILD else TRUTH_NORMAL
            val dare = if (mild) DARE_MILD else DARE_NORMAL
            val r = Random(System.nanoTime())   // 抽签要每次不一样，不能用固定种子
            val t = truth[r.nextInt(truth.size)]
            val d = dare[r.nextInt(dare.size)]
            // The upper bound is exclusive, so n = 5 yields a player number from 1 to 5 inclusive.
            val no = r.nextInt(1, n + 1)
            // A blank or whitespace-only prefix falls back to the generic wording; otherwise the
            // prefix is placed before the number.
            val who = if (prefix.isNotBlank()) "$prefix $no 号" else "$no 号玩家"
            buildString {
                appendLine("【真心话】$t")
                appendLine()
                appendLine("【大冒险】$d")
                appendLine()
                appendLine("【这一轮】$who（$n 人局）")
                appendLine()
                // The counts shown come from the chosen pools, so the mild level reports 6 + 5 and
                // the normal level 5 + 5.
                appendLine("题池是本机内置的 ${truth.size} + ${dare.size} 条，按点击时刻取一条，不联网、不记录。")
                append("尺度只有两档，没有性、没有自伤、也没有让人下不来台的题。不想答就换手，这条规矩比题目重要。")
            }
        },

        // 4. 本机随机壁纸
        live(
            id = "randomwp", title = "本机随机壁纸",
            summary = "从相册随机取一张，按屏幕比例裁好再设为桌面壁纸",
            keywords = listOf("bizhi", "wallpaper", "suiji", "xc"),
            tier = Tier.MEDIA,
            permissions = if (Build.VERSION.SDK_INT >= 33)
                listOf(Manifest.permission.READ_MEDIA_IMAGES)
            else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) { WallpaperBody() },

        // 5. 二维码艺术图
        live(
            id = "qrart2", title = "二维码艺术图",
            summary = "底图来自公开二维码服务，换色、圆角与说明条在本机再画",
            keywords = listOf("erweima", "qr", "yishu", "peise"),
            tier = Tier.MEDIA
        ) { QrArtBody() },
    )

    // 打字机式键盘声：三种手感都是现场合成的短脉冲。
    @Composable
    fun TypewriterBody() {
        // A single player lives for as long as this composition does; its executor and AudioTrack
        // are released by the DisposableEffect below.
        val player = remember { ClickPlayer() }
        var text by remember { mutableStateOf("") }
        // Holds the previous text length, so the change handler can tell whether an edit actually
        // added or removed characters.
        var lastLen by remember { mutableIntStateOf(0) }
        var kindIdx by remember { mutableIntStateOf(0) }
        var gain by remember { mutableFloatStateOf(0.45f) }
        var taps by remember { mutableIntStateOf(0) }
        var message by remember { mutableStateOf("") }

        // 离开时释放播放器。
        DisposableEffect(Unit) { onDispose { player.release() } }

        // 换型/换强度时重新配置音色。
        LaunchedEffect(kindIdx, gain) {
            // The effect restarts on every change to kind or gain, including each step of a slider
            // drag, so the player always holds the latest pair.
            player.configure(kindIdx, gain)
        }

        Column {
            // The label shows the name of the selected kind, and the index always comes from
            // KINDS, so it stays in range.
            SectionLabel("键盘手感", ClickPlayer.KINDS[kindIdx])
            GroupCard {
                ClickPlayer.KINDS.forEachIndexed { index, name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = kindIdx == index, onClick = { kindIdx = index })
                        Text(name)
                    }
                }
                // No valueRange is given, so the Material3 default of 0f to 1f applies, which
                // matches what click clamps gain to.
                Slider(
                    value = gain,
                    onValueChange = { gain = it },
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { newText ->
                        // 每次输入或删除都响一下
                        if (newText.length != lastLen) {
                            // click only queues work on the player's thread and returns at once,
                            // so typing is not held up by audio output.
                            player.click()
                            taps++
                        }
                        lastLen = newText.length
                        text = newText
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                Box(Modifier.weight(1f)) {
                    // remember(player) keeps the same lambda instance across recompositions while
                    // the player stays the same.
                    PrimaryButton(
                        text = "试响一下",
                        fillWidth = true,
                        onClick = remember(player) { { player.click() } }
                    )
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    PrimaryButton(
                        text = "压到最低",
                        fillWidth = true,
                        onClick = remember(player) {
                            {
                                // gain 0 is stored, but click clamps gain to at least 0.02, so the
                                // lowest setting is still faintly audible rather than silent.
                                gain = 0f
                                player.click()
                                message = "强度已压到最低"
                            }
                        }
                    )
                }
            }
            if (message.isNotEmpty()) ResultBox(message)
            ResultBox(
                "已经响过 $taps 次。三种声音都是现场算出来的短脉冲：机械键盘是高调「咔」加一点余响，老式打字机是低频「哒」带拖尾，软膜键盘闷而短。\n没有音频文件，也没有第三方库；系统音池（ToneGenerator）那种来电提示味没用在打字上。媒体音量被系统压到 0 时是听不见的，这跟 App 无关。"
            )
        }
    }

    // ============ 🔮 塔罗牌 ============
    class Card(val name: String, val meaning: String, val reversed: Boolean)

    // 用种子不放回地抽 count 张（至少 1 张，最多整副），每张随机正/逆位
    private fun drawCards(seed: Long, count: Int): List<Card> {
        /**
         * A seeded kotlin.random.Random gives the same sequence for the same seed, and that is
         * what makes a spread reproducible from its seed number.
         */
        val r = Random(seed)
        /**
         * The pool holds indices 0 to 21 into ARCANA, and each draw removes its index so no card
         * can appear twice.
         */
        val pool = ARCANA.indices.toMutableList()
        val out = mutableListOf<Card>()
        /**
         * The count is clamped to 1..22. For example, 3 draws remove three different indices from
         * a pool that shrinks 22 → 21 → 20.
         */
        repeat(count.coerceIn(1, pool.size)) {
            val a = ARCANA[pool.removeAt(r.nextInt(pool.size))]
            // The orientation is drawn right after each card. Changing the order of these two
            // random calls would give different spreads for seeds already used.
            val rev = r.nextBoolean()
            // The meaning shown is the reversed text when rev is true and the upright text
            // otherwise.
            out.add(Card(a.name, if (rev) a.rev else a.up, rev))
        }
        return out
    }

    @Composable
    fun TarotBody() {
        var seedText by remember { mutableStateOf("") }     // 用户输入的 seed
        // The starting seed is random in 0 until 1,000,000,000, and every later "draw again" picks
        // from the same range.
        var seed by remember { mutableLongStateOf(Random.nextLong(1_000_000_000L)) }
        var mode by remember { mutableIntStateOf(1) }       // 0=单张 1=三张
        var msg by remember { mutableStateOf("") }
        val modes = listOf("单张", "过去-现在-未来")
        // The spread is recomputed only when seed or mode changes. Mode 0 draws 1 card and mode 1
        // draws 3.
        val spread = remember(seed, mode) { drawCards(seed, if (mode == 0) 1 else 3) }

        Column {
            GroupCard {
                // The segmented control's index writes directly into mode, so the order of the
                // modes list decides which index means a single card.
                SegmentedControl(modes, mode) { mode = it }
                OutlinedTextField(seedText, { seedText = it }, Modifier.fillMaxWidth(), singleLine = true)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Box(Modifier.weight(1f)) { PrimaryButton("再抽一次") {
                    // A fresh seed clears both the typed text and any error, so the field never
                    // shows a seed that is no longer in use.
                    seed = Random.nextLong(1_000_000_000L); seedText = ""; msg = ""
                } }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) { PrimaryButton("用这个种子", prominent = true) {
                    // The text is trimmed before parsing, so " 42 " is accepted while "4.2" or
                    // "abc" yield null. A negative number such as "-7" is a valid seed.
                    val s = seedText.trim().toLongOrNull()
                    if (s == null) { msg = "种子需要一个整数"; return@PrimaryButton }
                    seed = s; msg = ""
                } }
            }
            // The seed shown is the one the spread was drawn from, so it can be typed back in to
            // get the same cards.
            SectionLabel("本次种子", "$seed")
            // 整张摊开：每张一张卡面
            spread.forEachIndexed { i, c ->
                GroupCard {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // In mode 1 the spread has exactly three cards, so i is 0..2 and
                            // indexes the three position labels safely.
                            Text(if (mode == 0) "今日指引" else listOf("过去", "现在", "未来")[i],
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                            if (c.reversed) Chip("逆位", danger = true)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(c.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(c.meaning, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (msg.isNotEmpty()) ResultBox(msg)
            // 牌面示意：画一排牌背（正逆位已在卡面标注）
            Box(
                Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 16.dp)
                    .background(com.calnenor.toolbox.design.tokens().card),
                contentAlignment = Alignment.Center
            ) {
                // n is the number of cards in the spread, and each card back gets an equal share
                // (slot) of the canvas width.
                val n = spread.size
                val slot = 1f / maxOf(n, 1)
                Canvas(Modifier.fillMaxSize().padding(10.dp)) {
                    repeat(n) { k ->
                        val left = size.width * (k * slot + slot * 0.14f)
                        // Each back is 72% of its slot wide, starting 14% into the slot, so the
                        // margins on both sides are 14%. With 3 cards, slot is 1/3, each back is
                        // 0.24 of the width, and the left edges fall at 0.047, 0.38 and 0.713 of
                        // the width.
                        val cw = size.width * slot * 0.72f
                        val ch = size.height * 0.9f
                        val top = (size.height - ch) / 2f
                        val br = androidx.compose.ui.geometry.CornerRadius(10f, 10f)
                        // The light fill is drawn first and the translucent outline is drawn over
                        // the same rectangle.
                        drawRoundRect(Color(0xFFEAF0FF), topLeft = Offset(left, top), size = androidx.compose.ui.geometry.Size(cw, ch), cornerRadius = br)
                        drawRoundRect(Color(0x33000000), topLeft = Offset(left, top), size = androidx.compose.ui.geometry.Size(cw, ch), cornerRadius = br, style = Stroke(1.5f))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            ResultBox("牌面只是随机联想，用来自问，不给医疗、法律、财务或人际关系的结论。" +
                "大阿卡纳 22 张全在这台设备里，正逆位与位置由种子决定，同一个种子重开也能复现 —— " +
                "这不是预测，是给你一个把话说清楚的角度。")
        }
    }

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
            // Every character that is not a digit or '-' is dropped before parsing. "a12b" becomes
            // 12, while "1-2" keeps both digits and the minus and fails to parse, which leads to
            // the error message.
            val parsed = s.filter { it.isDigit() || it == '-' }.toLongOrNull()
            if (parsed == null) {
                FunTools2.writeMsg(msg, "种子得是整数")
            } else {
                FunTools2.writeSeed(seed, parsed)
                FunTools2.writeMsg(msg, "")
            }
        } catch (thrown: Throwable) {
            throw thrown
        }
    }

    /* ── 手机壁纸 ── */

    @Composable fun WallpaperBody() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // TIRAMISU is API 33. From there on the media-images permission replaces external-storage
        // read, matching the permission list declared in the descriptor.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE

        // Starts false and is only replaced by WallpaperPermissionLoader's check, so the UI reads as unauthorised
        // until that first call returns.
        val grantedState = remember { mutableStateOf(false) }
        val granted by grantedState
        // -1 表示还在数
        val totalState = remember { mutableIntStateOf(-1) }
        val total by totalState

        // Holds the last picked image, already sized for the wallpaper. It stays null until the
        // first pick succeeds, which keeps "set as wallpaper" disabled.
        val current = remember { mutableStateOf<Bitmap?>(null) }
        val name    = remember { mutableStateOf("") }
        val msg     = remember { mutableStateOf("") }

        // The permission result is forwarded to onPermissionResult, which updates the granted flag
        // and message and starts a recount when permission is given.
        val ask = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { ok ->
            onPermissionResult(scope, grantedState, msg, ctx, totalState, ok)
        }

        // Runs once when the screen enters composition, and fills the granted and total holders
        // that the label and buttons read.
        LaunchedEffect(Unit) { WallpaperPermissionLoader(ctx, perm, grantedState, totalState)(this) }

        Column {
            // granted is checked first, so without permission the label never shows "counting" or
            // a number, even if total has been set.
            SectionLabel(
                "相册",
                when {
                    !granted    -> "还没授权"
                    total < 0   -> "正在数"
                    else        -> "$total 张图"
                }
            )

            GroupCard {
                WallpaperPermissionRow(ask, perm, grantedState)(this)
            }

            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Box(Modifier.weight(1f)) {
                    // The button stays enabled while total is -1, so a pick can start before
                    // counting ends; it is disabled only for a confirmed empty gallery or no
                    // permission.
                    PrimaryButton(
                        "换一张",
                        onClick = { onRandomPick(scope, msg, ctx, current, name) },
                        enabled = granted && total != 0,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // Enabled only once a bitmap exists, and onPreviewApply checks the same holder
                    // again before launching.
                    PrimaryButton(
                        "设为壁纸",
                        onClick = { onPreviewApply(scope, current, msg, ctx) },
                        enabled = current.value != null,
                        prominent = true,
                    )
                }
            }

            // The value is read once into img, so the preview image and its size caption in this
            // pass come from the same bitmap.
            val img = current.value
            if (img != null) {
                Box(
                    Modifier.fillMaxWidth().height(320.dp).padding(horizontal = 16.dp)
                        .background(tokens().card),
                ) {
                    Image(
                        bitmap = img.asImageBitmap(),
                        contentDescription = "壁纸预览",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${name.value}　${img.width}×${img.height}",
                    color = tokens().secondaryLabel,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(10.dp))
            }

            // This note appears only after a finished count of exactly zero, not while total is
            // still -1.
            if (granted && total == 0) {
                ResultBox("相册里一张图片都没有。先拍一张或存几张图进来再回来。")
            }

            if (msg.value.isNotEmpty()) ResultBox(msg.value)

            ResultBox(
                "只做三件事：数一下有几张、随机取一张、按屏幕比例居中裁切后交给 WallpaperManager。" +
                    "原图不改动、不复制、不上传，也不会删。\n" +
                    "桌面与锁屏在系统里是两个位置，这里只能设桌面那一张；个别 ROM 会拦第三方换壁纸，失败原因会写在上面。"
            )
        }
    }

    /** 读到一条相册记录的 (uri, 显示名)。 */
    private class Picked(val uri: Uri, val name: String)

    /**
     * These thin getters and setters let the plain handler functions below read and write the
     * Compose state holders passed in from the screens.
     */
    internal fun grantedValue(granted: MutableState<Boolean>) = granted.value
    fun setGranted(granted: MutableState<Boolean>, value: Boolean) { granted.value = value }
    private fun totalValue(total: MutableIntState) = total.intValue
    fun setTotal(total: MutableIntState, value: Int) { total.intValue = value }
    private fun bmpValue(bmp: MutableState<Bitmap?>) = bmp.value
    fun setBmp(bmp: MutableState<Bitmap?>, value: Bitmap?) { bmp.value = value }
    private fun nameValue(name: MutableState<String>) = name.value
    fun setName(name: MutableState<String>, value: String) { name.value = value }
    private fun msgValue(msg: MutableState<String>): String = msg.value
    fun setMsg(msg: MutableState<String>, value: String) { msg.value = value }

    /**
     * The message is set in the same call as the flag, so the screen updates both together. The
     * recount is launched only on a grant.
     */
    private fun onPermissionResult(scope: CoroutineScope, granted: MutableState<Boolean>, msg: MutableState<String>, ctx: Context, total: MutableIntState, ok: Boolean) {
        setGranted(granted, ok)
        setMsg(msg, if (ok) "已授权，点「换一张」取图。" else "拒绝授权就读不到相册；系统设置 → 应用 → 权限里也能打开。")
        if (ok) scope.launch { AskWallpaperImageCount(ctx, total = total).run() }
    }

    /**
     * The progress message is written before the launch, so it shows at once. The action launched
     * afterwards may overwrite it with a result or an error.
     */
    private fun onRandomPick(scope: CoroutineScope, msg: MutableState<String>, ctx: Context, bmp: MutableState<Bitmap?>, name: MutableState<String>) {
        setMsg(msg, "取图中…")
        scope.launch { LoadWallpaperAction(ctx, bmp = bmp, name = name, msg = msg).run() }
    }

    private fun onPreviewApply(scope: CoroutineScope, bmp: MutableState<Bitmap?>, msg: MutableState<String>, ctx: Context) {
        // Does nothing when there is no preview. The bitmap is captured before launching, so a
        // later pick does not change which image gets applied.
        bmpValue(bmp)?.let { b -> scope.launch { SetWallpaperAction(msg = msg, bitmap = b, ctx = ctx).run() } }
    }

    // ===================== 相册逻辑 =====================

    // 查询失败或拿不到游标时按 0 张计。
    fun countImages(ctx: Context): Int = runCatching {
        // Only the _ID column is requested, since just the row count is used. A null cursor counts
        // as 0, and any exception from the query is turned into 0 by runCatching.
        @Suppress("DEPRECATION")
        ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null).use { it?.count ?: 0 }
    }.getOrDefault(0)

    /** 随机取一条图片的 (uri, 显示名)；按总数随机挑一行。 */
    private fun pickImage(ctx: Context): Picked {
        // A thrown exception and a null cursor both end up as the same IllegalStateException, so
        // callers see one kind of failure for a refused query.
        val c = runCatching {
            @Suppress("DEPRECATION")
            ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME), null, null, null)
        }.getOrNull() ?: throw IllegalStateException("系统拒绝查询相册")
        // use closes the cursor on every path, including the return and each throw inside the
        // block.
        c.use { cursor ->
            val total = cursor.count
            if (total <= 0) throw IllegalStateException("相册里没有图片")
            // A row is picked uniformly from 0 until total. No sort order is requested, so which
            // image sits at a given row is up to the provider.
            val pos = Random.nextInt(total)
            if (!cursor.moveToPosition(pos)) throw IllegalStateException("取不到第 $pos 行")
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            // getColumnIndex returns -1 when the column is missing, and that case falls back to
            // the generic name below instead of throwing.
            val nameCol = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idCol))
            val display = if (nameCol >= 0 && !cursor.isNull(nameCol)) cursor.getString(nameCol) else "相册图片"
            return Picked(uri, display)
        }
    }

    /** 随机取一张相册图并裁剪到屏幕壁纸比例，返回 (壁纸位图, 文件名)。连续重试最多 5 条。 */
    fun pickRandomImage(ctx: Context): Pair<Bitmap, String> {
        // The target size is the larger of the wallpaper's desired minimum and the display size,
        // with floors of 720 × 1280. For example, a 1080 × 2400 display with a desired minimum of
        // 2160 × 2400 gives 2160 × 2400.
        val wm = WallpaperManager.getInstance(ctx)
        val dm = ctx.resources.displayMetrics
        val targetW = maxOf(wm.desiredMinimumWidth, dm.widthPixels).coerceAtLeast(720)
        val targetH = maxOf(wm.desiredMinimumHeight, dm.heightPixels).coerceAtLeast(1280)
        var lastErr: Throwable? = null
        // Only decode failures are retried. An exception from pickImage, such as a refused query
        // or an empty gallery, leaves on the first attempt.
        repeat(5) {
            val p = pickImage(ctx)
            // Decoding is capped at twice the larger target edge, so it keeps enough pixels for
            // the crop without loading huge originals at full size.
            val src = decodeLimited(ctx, p.uri, maxOf(targetW, targetH) * 2)
            if (src != null) {
                val cropped = ImageOps.cropAspect(src, targetW.toFloat(), targetH.toFloat())
                // The final scale is skipped when the crop already matches the target exactly,
                // which avoids an extra bitmap allocation.
                val wall = if (cropped.width == targetW && cropped.height == targetH) cropped
                else Bitmap.createScaledBitmap(cropped, targetW, targetH, true)
                return wall to p.name
            }
            lastErr = RuntimeException("${p.name} 解不开")
        }
        // After five failed decodes the last failure is thrown, and its message names the last
        // image that could not be decoded.
        throw lastErr ?: RuntimeException("连续 5 张都解不开")
    }

    /** 内部：先 inJustDecodeBounds 量尺寸，再按上限算 sample 解码，防大图 OOM。 */
    private fun decodeLimited(ctx: Context, uri: Uri, maxEdge: Int): Bitmap? {
        // With inJustDecodeBounds, decodeStream only fills outWidth and outHeight. If opening or
        // reading fails, those stay non-positive and the method returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        val larger = maxOf(bounds.outWidth, bounds.outHeight)
        // Sample sizes are powers of two. A 4000-pixel long edge with maxEdge 2560 goes 4000 >
        // 2560 → sample 2 → 2000 ≤ 2560, so the image is decoded at half size.
        while (larger / sample > maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The stream is opened a second time because the bounds pass has already consumed the
        // first one. Any failure here returns null, which pickRandomImage counts as a failed
        // image.
        return runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } }.getOrNull()
    }

    // ======== 二维码艺术图：本机换色、圆角模块、留白与说明文字 ========
    @Composable
    fun QrArtBody() {
        val ctx = LocalContext.current
        val s = rememberCoroutineScope()
        val text = remember { mutableStateOf("https://www.example.com") }
        val fgHex = remember { mutableStateOf("#1C1C1E") }
        val bgHex = remember { mutableStateOf("#FFFFFF") }
        // The style index matches QR_STYLES: 0 solid squares, 1 dots (the default), 2 inverted.
        val style = remember { mutableIntStateOf(1) }      // 2 = 反色
        // The padding counter starts at 3 cells. restyle clamps whatever it ends up at into 2..8.
        val pad = remember { mutableIntStateOf(3) }
        val caption = remember { mutableStateOf("") }
        val preview = remember { mutableStateOf<Bitmap?>(null) }
        val detail = remember { mutableStateOf("") }
        val msg = remember { mutableStateOf("") }

        Column {
            GroupCard {
                FormCaption("编码内容")
                PlainInput(text, "二维码里写什么：网址、Wi-Fi 串、名片文本都可以")
                Caption("本应用只把文本编码成二维码、不解析内容，请确认你写下的内容是可以公开分享的。")
                // The two extra holders are created right here and are read by nothing else, so
                // only the foreground and background fields have any effect.
                FormQrArtColors(fgHex, bgHex, remember { mutableStateOf<String>("#FFFFFF") }, remember { mutableStateOf(false) })
                FormSectionDivider()
                FormQrArtPatternChips(style)
                FormSectionDivider()
                // The stepper has no bounds of its own, so the value can go below 2 or above 8.
                // Only the drawn result is clamped, by restyle.
                StepperRow(label = "模块留白", value = pad, step = 1)
                Caption("留白把二维码收在画布中心，外圈四周环绕纯色，像框起一样更易对准取景框。")
                FormSectionDivider()
                LabelRow(label = "自由文字（可选，印在二维码下方排成心形）")
                PlainInput(caption, "一句话，不填就不印")
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Box(Modifier.weight(1f)) {
                    // Disabled for blank text. Hex strings are not checked here; redrawAction
                    // passes null for any that parseHex rejects.
                    PrimaryButton("在本机重画", enabled = text.value.isNotBlank(), onClick = {
                        redrawAction(s, fgHex, bgHex, msg, text, style, pad, caption, preview, detail)
                    })
                }
                androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // Enabled only when a preview exists, and saveAction checks the holder again
                    // before launching.
                    PrimaryButton("存到相册", enabled = preview.value != null, outlined = true, onClick = {
                        saveAction(s, preview, msg, ctx)
                    })
                }
            }
            if (detail.value.isNotEmpty()) {
                Text(detail.value, modifier = Modifier.padding(horizontal = 16.dp),
                    color = tokens().secondaryLabel, style = MaterialTheme.typography.bodySmall)
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            }
            val b = preview.value
            if (b != null) {
                // 反色时画布底色取前景色
                val bgC = if (style.intValue == 2) parseHex(fgHex.value)?.let { Color(it) } ?: Color(0xFF1C1C1E)
                else parseHex(bgHex.value)?.let { Color(it) } ?: Color.White
                Box(Modifier.fillMaxWidth().height(300.dp)
                    .padding(horizontal = 40.dp)
                    .background(bgC),
                    contentAlignment = Alignment.Center) {
                    // ContentScale.Fit shows the whole code with its quiet zone inside the 300 dp
                    // box without cropping.
                    Image(b.asImageBitmap(), contentDescription = "二维码艺术图预览",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            }
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
            ResultBox(
                "分工说清楚：黑白模块的位置由公开二维码服务给出（和「二维码生成」用的是同一个接口），换色、圆角模块、留白与说明条都是本机再画一遍的，所以断网时这里画不出新码。\n" +
                    "能不能扫出来只看两件事：模块位置有没有被改动（这里没改），前景与背景的对比度够不够。圆角只削掉模块的角，不改变位置；反色那档是把明暗对调，个别扫码器不认，出图后请先自己扫一遍。")
        }
    }

    /** style: 0 实心方块 / 1 圆点 / 2 反色 */
    internal class QrPlan(
        val fg: Int,
        val bg: Int,
        val style: Int,
        val padCells: Int,
        val caption: String,
    )

    /** "#RRGGBB" 或 "#RGB" → 不透明颜色；格式不对返回 null */
    private fun parseHex(s: String): Int? {
        /**
         * Whitespace and one leading '#' are removed, and only lengths 3 and 6 pass the check.
         */
        val h = s.trim().removePrefix("#")
        if (h.length != 6 && h.length != 3) return null
        /**
         * The short form doubles each digit, so "abc" becomes "aabbcc".
         */
        val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
        /**
         * Forcing the top byte to FF makes the colour opaque. A non-hex digit such as "gg0000"
         * makes toIntOrNull return null.
         */
        return full.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }
    }

    /**
     * When detectModule finds a module grid, restyle redraws the code cell by cell. Otherwise it
     * recolours every pixel and keeps the source size. Either way the code is framed by a quiet
     * zone and can have a caption strip underneath.
     */
    internal fun restyle(src: Bitmap, plan: QrPlan): Bitmap {
        // Returns 0 when no module size is found, which sends restyle to the per-pixel branch.
        val module = detectModule(src)
        // Integer division drops any partial cell at the right or bottom edge. For example, a
        // 290-pixel width with module 10 gives 29 columns.
        val cols = if (module >= 2) src.width / module else 0
        val rows = if (module >= 2) src.height / module else 0
        // 认出了模块网格就按格重画，否则整张图逐像素换色
        val grid = module >= 2 && cols >= 21 && rows >= 21 && abs(cols - rows) <= 1
        // The quiet zone is 2 to 8 cells wide whatever the stepper holds, so a value of 0 becomes
        // 2.
        val pad = plan.padCells.coerceIn(2, 8)
        // Without a grid, one cell is taken as a 25th of the source width, and at least 1 pixel.
        // That value sizes the quiet zone and the caption.
        val cell = if (grid) module else max(1, src.width / 25)
        val codeW = if (grid) cols * cell else src.width
        val codeH = if (grid) rows * cell else src.height
        // Worked example: cell 10 and pad 3 give a 30-pixel quiet zone on each side, so a
        // 290-pixel-wide code becomes 350 pixels wide.
        val quiet = cell * pad
        // The caption strip is 2.6 cells tall and at least 24 pixels, so cell 10 gives 26 pixels.
        // With no caption the strip is 0 pixels.
        val captionH = if (plan.caption.isNotEmpty()) (cell * 2.6f).roundToInt().coerceAtLeast(24) else 0
        val outW = quiet * 2 + codeW
        val outH = quiet * 2 + codeH + captionH
        // Each size is at least 1, which keeps createBitmap from getting a zero dimension.
        val out = Bitmap.createBitmap(outW.coerceAtLeast(1), outH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The inverted style swaps ink and paper, so modules take the background colour and the
        // canvas takes the foreground colour.
        val ink = if (plan.style == 2) plan.bg else plan.fg
        val paper = if (plan.style == 2) plan.fg else plan.bg
        canvas.drawColor(paper)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ink
        if (grid) {
            // Only the dot style rounds corners, with a radius of 0.34 of a cell, so cell 10 gives
            // radius 3.4. The other styles draw plain squares.
            val r = if (plan.style == 1) cell * 0.34f else 0f
            for (gy in 0 until rows) {
                for (gx in 0 until cols) {
                    // 取每格中心点的颜色
                    val sx = (gx * cell + cell / 2).coerceAtMost(src.width - 1)
                    val sy = (gy * cell + cell / 2).coerceAtMost(src.height - 1)
                    // Each cell is decided by one sample at its centre, clamped inside the bitmap.
                    // A failed read counts as black and therefore as dark.
                    val sample = runCatching { src.getPixel(sx, sy) }.getOrDefault(0xFF000000.toInt())
                    if (isDark(sample)) {
                        val left = (quiet + gx * cell).toFloat()
                        val top = (quiet + gy * cell).toFloat()
                        if (r > 0f) {
                            // The rounded square is inset by a quarter of the radius on each side,
                            // which leaves a small gap between neighbouring dots.
                            val inset = 0.25f * r
                            canvas.drawRoundRect(
                                RectF(left + inset, top + inset, left + cell - inset, top + cell - inset),
                                r, r, paint
                            )
                        } else {
                            // Plain squares fill the whole cell, so adjacent dark cells join into
                            // solid areas.
                            canvas.drawRect(left, top, left + cell, top + cell, paint)
                        }
                    }
                }
            }
        } else {
            // All pixels are read at once into a row-major array. Each one becomes ink or paper,
            // with no shades in between.
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            for (i in px.indices) {
                px[i] = if (isDark(px[i])) ink else paper
            }
            // The recoloured copy is drawn into a rectangle exactly the size of the source, so it
            // is placed inside the quiet zone without scaling.
            val rep = Bitmap.createBitmap(px, src.width, src.height, Bitmap.Config.ARGB_8888)
            canvas.drawBitmap(
                rep, null, Rect(quiet, quiet, quiet + codeW, quiet + codeH),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
        }
        if (plan.caption.isNotEmpty()) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ink
                textAlign = Paint.Align.CENTER
                // The text size is 1.5 cells, clamped to 16..96 pixels, so both small and large
                // codes stay readable.
                textSize = (cell * 1.5f).coerceIn(16f, 96f)
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
            // Subtracting half of (descent + ascent) centres the glyphs vertically in the caption
            // strip, because ascent is negative.
            val baseY = outH - captionH / 2f - (p.descent() + p.ascent()) / 2f
            // At most the first 28 characters are drawn, in one centred line, and anything past
            // the edges is clipped.
            canvas.drawText(plan.caption.take(28), outW / 2f, baseY, p)
        }
        return out
    }

    /** 在三条横线上统计明暗游程长度，猜出模块边长；认不出返回 0 */
    private fun detectModule(src: Bitmap): Int {
        // Run lengths from all three rows are pooled together, so the score below counts matches
        // across all of them.
        val runs = ArrayList<Int>()
        // Rows at one third, one half and two thirds of the height usually cross the code. Each
        // row starts a new run at x = 0.
        for (y in listOf(src.height / 3, src.height / 2, src.height * 2 / 3)) {
            var last = isDark(src.getPixel(0, y))
            var len = 1
            for (x in 1 until src.width) {
                val d = isDark(src.getPixel(x, y))
                if (d == last) {
                    len++
                } else {
                    // When the shade changes, the finished run is recorded and a new run of length
                    // 1 starts.
                    runs.add(len)
                    len = 1
                    last = d
                }
            }
            // The run that reaches the right edge is recorded too, so every row contributes at
            // least one run.
            runs.add(len)
        }
        if (runs.isEmpty()) return 0
        var best = 0
        var bestScore = -1
        // Candidate module sizes go from 2 up to a twelfth of the width, and at least 2.
        for (cand in 2..max(2, src.width / 12)) {
            // A run matches a candidate when it is within a third of the candidate, and at least
            // within 1. For candidate 9, runs of 6 to 12 count.
            val tol = max(1, cand / 3)
            val score = runs.count { abs(it - cand) <= tol }
            // Candidates are tried in increasing order and only a strictly higher score replaces
            // the best, so a tie keeps the smaller size.
            if (score > bestScore || (score == bestScore && cand < best)) {
                bestScore = score
                best = cand
            }
        }
        // A size is accepted only with at least 6 matching runs and at least 21 modules across the
        // width. Otherwise 0 is returned.
        return if (bestScore >= 6 && src.width / best >= 21) best else 0
    }

    /**
     * Only the red channel is tested, against the middle value 128, so the shade of a pixel is
     * judged by its red component alone.
     */
    private fun isDark(color: Int): Boolean = (color shr 16 and 0xff) < 128

    /** 大阿卡纳：名称 + 正位释义 + 逆位释义。 */
    private data class Arcana(val name: String, val up: String, val rev: String)




    /** 点击音：合成三种键盘/打字机的清脆声，在后台单线程里播放。 */
    internal class ClickPlayer {
        companion object {
            /**
             * The order of this list is the kind index used by synth, the radio buttons and
             * click's clamp.
             */
            val KINDS = listOf("机械键盘", "老式打字机", "软膜键盘")

            /**
             * Returns mono samples in -1..1 at the given rate. Each kind has a fixed duration,
             * pitch, decay rate, noise amount and ring level.
             */
            fun synth(kind: Int, rate: Int): FloatArray {
                // Kotlin lists support destructuring of their first five elements, so each row
                // fills all five settings in order.
                val (dur, pitchHz, decay, hiss, ring) = when (kind) {
                    0 -> listOf(0.055, 2300.0, 46.0, 0.55, 0.35)   // 机械键轴闭合
                    1 -> listOf(0.100, 780.0, 17.0, 0.80, 0.10)    // 打字机敲击铁臂
                    else -> listOf(0.045, 1500.0, 70.0, 0.18, 0.05) // 软膜防溅
                }
                // The clip length is duration × rate, with at least 8 samples. The first kind at
                // 44100 Hz gives 2425 samples.
                val n = (rate * dur).toInt().coerceAtLeast(8)
                val out = FloatArray(n)
                // The noise seed is fixed per kind, so every player builds exactly the same three
                // clips.
                val rnd = Random(kind + 24301L)
                for (i in 0 until n) {
                    val t = i.toDouble() / rate
                    // The decay runs over the clip's own length, reaching e^(-decay) at its end,
                    // while the min term ramps the volume up over the first 6 samples to soften
                    // the start.
                    val env = kotlin.math.exp(-decay * i / n) * minOf(1.0, i / 6.0)
                    // 噪声层（敲击瞬间的沙沙声）+ 一道瞬态音（触点震动的干净回响）。
                    val noise = (rnd.nextDouble() - 0.5) * hiss
                    // A tone at the kind's pitch is mixed with a quieter one at 0.22 of that
                    // pitch. The second tone is louder for the typewriter kind.
                    val ping = sin(pitchHz * 2 * PI * t) * ring +
                        sin(0.22 * pitchHz * 2 * PI * t) * (if (kind == 1) 0.30 else 0.12)
                    // The mix is clamped to -1..1 before scaling to 16-bit, so the loudest samples
                    // clip instead of wrapping around.
                    out[i] = ((ping + noise) * env).coerceIn(-1.0, 1.0).toFloat()
                }
                return out
            }
        }

        /**
         * kind and gain are marked volatile because configure writes them from the UI side while
         * other threads may read them.
         */
        @Volatile var kind = 0
        private var track: AudioTrack? = null
        @Volatile var gain = 0.45f
        private val rate = 44100
        /**
         * All clips are synthesised once, when the player is constructed. Later clicks only scale
         * and convert them.
         */
        private val clips = Array(KINDS.size) { synth(it, rate) }
        /**
         * A single thread runs the writes one after another, so rapid clicks queue behind each
         * other rather than play on top of one another.
         */
        private val pool = Executors.newSingleThreadExecutor()

        /** 换手感与强度；之后的 [click] 按新设置响。 */
        fun configure(kind: Int, gain: Float) { this.kind = kind; this.gain = gain }

        fun click() {
            // gain and kind are read before the task is queued, so a later configure call does not
            // change a click that is already waiting.
            val g = gain.coerceIn(0.02f, 1.0f)
            val k = kind.coerceIn(0, KINDS.lastIndex)
            pool.execute {
                // The track is created lazily on the worker thread. If creating it fails, the
                // click is silently dropped.
                val t = ensure() ?: return@execute
                val src = clips[k]
                // Each sample becomes two bytes, low byte first, which is little-endian 16-bit
                // PCM. For example, -1 is stored as 0xFF, 0xFF.
                val bytes = ByteArray(src.size * 2)
                for (i in src.indices) {
                    val v = (src[i] * g * Short.MAX_VALUE).roundToInt().coerceIn(-32768, 32767)
                    bytes[i * 2] = (v and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
                }
                // In streaming mode write blocks until the data fits in the buffer, which is
                // another reason it runs on the worker thread.
                runCatching { t.write(bytes, 0, bytes.size) }
            }
        }

        private fun ensure(): AudioTrack? {
            track?.let { return it }
            // The buffer is at least 4096 bytes and is then made four times larger, so several
            // clicks can be queued without the track running dry.
            val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(4096)
            val t = runCatching {
                AudioTrack(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                    min * 4, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE,
                )
            }.getOrNull() ?: return null
            // play is called once, when the track is created, and later writes go straight into
            // the running stream. A failure here is ignored.
            runCatching { t.play() }
            track = t
            return t
        }

        fun release() {
            // shutdownNow stops new tasks and interrupts a running one. The track is then stopped
            // and released, and the reference cleared.
            pool.shutdownNow()
            runCatching { track?.stop() }
            runCatching { track?.release() }
            track = null
        }
    }

    /**
     * Every entry built here has the FUN category and an id prefixed with "fun.", so "keysound"
     * becomes "fun.keysound".
     */
    private fun live(
        id: String, title: String, summary: String,
        keywords: List<String> = emptyList(), tier: Tier = Tier.PURE, permissions: List<String> = emptyList(),
        content: @Composable () -> Unit,
    ) = liveTool(Category.FUN, "fun.$id", title, summary, keywords, tier, permissions, content)

    // 真心话 / 大冒险题池：温和、普通两档。
    private val TRUTH_MILD = listOf("最近一次让你笑出声的是什么？", "你手机里最后一张照片拍的是什么？", "小时候最想长大后做什么？",
        "如果明天放假一天，你会怎么过？", "最近单曲循环的是哪首歌？", "你最喜欢自己哪一点？")
    /**
     * Question pools indexed at random by the truth-or-dare tool. The sizes it reports come
     * directly from these lists.
     */
    private val TRUTH_NORMAL = listOf("在座的人里，你觉得谁最可能成为百万富翁？", "你最近一次说谎是为了什么？",
        "你最后悔的一次冲动消费是什么？", "你羡慕在座谁的哪一点？", "说一件你至今没跟家里讲过的小事。")
    private val DARE_MILD = listOf("用播音腔念一遍你最近的一条朋友圈。", "模仿一种动物的叫声让大家猜。", "认真夸一句右边的人。",
        "原地转三圈再讲一个冷笑话。", "用三个表情描述你今天的心情。")
    private val DARE_NORMAL = listOf("让左边的人翻你的相册 30 秒。", "把最近一条聊天记录念出来（名字可以跳过）。",
        "让大家投票决定你接下来一分钟做什么。", "用家乡话给在场一位朋友发一条语音。", "现场跳一段 15 秒的舞。")

    /** 大阿卡纳 22 张。 */
    private val ARCANA = listOf(
        Arcana("愚者", "新的开始，轻装出发", "鲁莽冒进，或迟迟不敢动"),
        Arcana("魔术师", "资源在手，该动手了", "想法多、行动少"),
        Arcana("女祭司", "相信直觉，先静观", "忽略内心的声音"),
        Arcana("皇后", "滋养与丰盛", "过度付出，停滞不前"),
        Arcana("皇帝", "秩序与掌控", "固执，控制欲太强"),
        Arcana("教皇", "向有经验的人请教", "墨守成规"),
        Arcana("恋人", "面对选择，听从本心", "关系失衡，举棋不定"),
        Arcana("战车", "意志坚定，向前推进", "方向混乱，用力过猛"),
        Arcana("力量", "温柔而有耐心的勇气", "自我怀疑，急躁"),
        Arcana("隐者", "独处与内省", "把自己关得太久"),
        Arcana("命运之轮", "转机出现，顺势而为", "时机未到，反复"),
        Arcana("正义", "公平权衡，承担后果", "偏颇，逃避责任"),
        Arcana("倒吊人", "暂停一下，换个角度", "无谓的拖延"),
        Arcana("死神", "一段结束，新的开始", "抗拒必要的改变"),
        Arcana("节制", "调和与适度", "失衡，过度"),
        Arcana("恶魔", "看清执念与诱惑", "正在挣脱束缚"),
        Arcana("塔", "突变，打破旧局", "勉强维持，动荡推迟"),
        Arcana("星星", "希望与疗愈", "信心不足"),
        Arcana("月亮", "不安与未明", "迷雾渐散"),
        Arcana("太阳", "坦率、顺利", "暂时受阻"),
        Arcana("审判", "觉醒与复盘", "自我苛责，迟疑"),
        Arcana("世界", "圆满完成", "只差最后一步"),
    )

    /** 三张牌阵各位置的名字。 */
    val POSITIONS = listOf("过去", "现在", "未来")

    /** 二维码码型，下标即 [QrPlan.style]。 */
    val QR_STYLES = listOf("实心方块", "圆点", "反色")

    // ===================== 二维码：动作与表单小件 =====================

    private fun redrawAction(
        scope: CoroutineScope, fgHex: MutableState<String>, bgHex: MutableState<String>, msg: MutableState<String>,
        text: MutableState<String>, style: MutableIntState, pad: MutableIntState, caption: MutableState<String>,
        preview: MutableState<Bitmap?>, detail: MutableState<String>,
    ) {
        // The hex strings are parsed when the coroutine starts. Invalid text is passed on as null,
        // and the other holders are handed over for the render to read and update.
        scope.launch {
            QrArtRender(text.value, parseHex(fgHex.value), parseHex(bgHex.value), style, pad, caption, preview, detail, msg).run()
        }
    }

    private fun saveAction(scope: CoroutineScope, preview: MutableState<Bitmap?>, msg: MutableState<String>, ctx: Context) {
        // Does nothing without a preview. The bitmap is captured before launching, so a redraw
        // that follows does not change what gets saved.
        preview.value?.let { b -> scope.launch { exportQrArt(ctx, b, msg) } }
    }

    @Composable
    private fun FormCaption(text: String) =
        Text(text, Modifier.padding(start = 16.dp, top = 10.dp), color = tokens().secondaryLabel, style = MaterialTheme.typography.labelLarge)

    /**
     * Two-way binding: each edit writes back into the holder that was passed in, which the caller
     * reads on its next action.
     */
    @Composable
    private fun PlainInput(value: MutableState<String>, placeholder: String) = OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        placeholder = { Text(placeholder) },
    )

    @Composable
    private fun Caption(text: String) =
        Text(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = tokens().tertiaryLabel, style = MaterialTheme.typography.bodySmall)

    @Composable
    private fun FormSectionDivider() = Hairline()

    @Composable
    private fun LabelRow(label: String) = SettingRow(label, showChevron = false)

    /** 前景 / 背景两格 HEX；另两个参数这里不显示。 */
    @Composable
    private fun FormQrArtColors(fg: MutableState<String>, bg: MutableState<String>, accent: MutableState<String>, gradient: MutableState<Boolean>) {
        // These two fields fill the hex holders that redrawAction parses and that the preview's
        // background colour uses.
        Field("前景色 HEX", fg.value, { fg.value = it })
        Field("背景色 HEX", bg.value, { bg.value = it })
    }

    /**
     * Index changes write straight into the style holder, so the order of QR_STYLES decides which
     * index means inverted.
     */
    @Composable
    private fun FormQrArtPatternChips(style: MutableIntState) =
        SegmentedControl(QR_STYLES, style.intValue, { style.intValue = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp))

    /** 「－ 值 ＋」一行，每按一下改 [step]。 */
    @Composable
    private fun StepperRow(label: String, value: MutableIntState, step: Int) = SettingRow(label, value = "${value.intValue}", trailing = {
        Text("－", Modifier.clickable { value.intValue -= step }.padding(8.dp), color = tokens().tint)
        Text("＋", Modifier.clickable { value.intValue += step }.padding(8.dp), color = tokens().tint)
    })
}
