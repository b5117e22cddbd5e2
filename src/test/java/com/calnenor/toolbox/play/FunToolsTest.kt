/*
 * Drives the fun tools through the real activity under Robolectric with native graphics. Each test
 * opens a tool by id after popping Nav back to one entry, fills text fields by their on-screen
 * index, clicks labelled buttons and reads the shown texts. Image tools get a generated gradient
 * PNG through a faked activity result and write under cacheDir/export, where the test decodes the
 * output to check its size and pixels. Other tests fake a one-photo media library and the
 * wallpaper service, start StubServer, or recreate the activity to check that notes come back from
 * the app's prefs.
 */
package com.calnenor.toolbox.play

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calnenor.toolbox.App
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.StubServer
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.ui.Nav
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

/** The fun tools, opened from the registry as Home opens them and used as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class FunToolsTest {
    /**
     * Launches MainActivity for each test; the helpers below reach the activity and its cacheDir
     * through getters, so they always see the current instance, even after recreate.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val cache get() = rule.activity.cacheDir
    private fun texts() = ToolDriver(rule).texts()
    /**
     * Pops Nav until one entry is left, so every tool opens from the root and not on top of the
     * previous case, and waits for idle before the driver opens the id.
     */
    private fun open(id: String) { rule.runOnIdle { while (Nav.stack.size > 1) Nav.pop() }; rule.waitForIdle(); ToolDriver(rule).open(id) }
    /**
     * Matches only clickable nodes that are not text fields, so a field whose content equals a
     * button label is never the one clicked.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction() and !hasSetTextAction()).performClick()
    /**
     * The i-th value goes into the i-th text field on screen, and null skips that field. This is
     * how the avatar case leaves its first field alone and sets only the second one to 100.
     */
    private fun type(vararg values: String?) = values.forEachIndexed { i, v -> if (v != null) rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
    private fun await(text: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** A 400×300 gradient picture saved as [name]. */
    private fun image(name: String) = File(cache, name).also { f ->
        val b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Red follows x modulo 256, green follows y, and blue stays at 90, so neighbouring pixels
        // differ and any crop or zoom shows in the output. Pixel (0,0) is rgb(0,0,90).
        for (y in 0 until 300) for (x in 0 until 400) b.setPixel(x, y, Color.rgb(x % 256, y % 256, 90))
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Answers the chooser the tool has just started. It waits so the start is recorded, takes that
     * pending intent from the activity shadow and delivers RESULT_OK with a file Uri, then waits
     * while the tool loads it. If no chooser was started, reading the missing intent fails.
     */
    private fun pick(file: File) {
        rule.waitForIdle()
        val a = shadowOf(rule.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /**
     * One text-tool case: the tool id, an optional pair clicked in order (the option shown, then
     * the one wanted), the field values, a substring that some shown text must contain, and the
     * button that runs the tool.
     */
    private class Case(val id: String, val choice: Pair<String, String>?, val values: List<String?>, val want: String, val button: String = "生成")

    @Test fun textToolsComputeFromTheirFields() {
        /**
         * #FF0000 has hue 0°, so its complement at 180° is #00FFFF. The second palette row drops
         * the '#' and switches to the analogous scheme, and 'zz' is rejected as bad hex. In
         * sans-bold only letters change, so 'Ab1' gives '𝗔𝗯1'.
         */
        listOf(
            Case("fun.palette", null, listOf("#FF0000"), "　#00FFFF"),
            Case("fun.palette", "互补" to "类似", listOf("FF0000"), "　#FF0080"),
            Case("fun.palette", null, listOf("zz"), "HEX 写错了"),
            Case("fun.fancy", null, listOf("Ab1"), "𝗔𝗯1"),
            Case("fun.fancy", "粗体无衬线" to "斜体无衬线", listOf("Ab"), "𝘈𝘣"),
            Case("fun.fancy", "粗体无衬线" to "方框", listOf("abc"), "🄰🄱🄲"),
            Case("fun.fancy", "粗体无衬线" to "圆圈", listOf("Ab1"), "Ⓐⓑ①"),
            Case("fun.fancy", "粗体无衬线" to "上标", listOf("x2"), "x²"),
            Case("fun.fancy", "粗体无衬线" to "删除线", listOf("a"), "a\u0336"),
            Case("fun.fancy", null, listOf(" "), "写点字"),
            Case("fun.tarot", "抽一张塔罗" to "掷 n 面骰", listOf("1"), "d2 → "),
            Case("fun.truth", null, listOf(), "【温和】"),
            Case("draw2", null, listOf("1", "小"), "（2 人局）", "抽一次并转瓶"),
        ).forEach { c ->
            open(c.id)
            c.choice?.let { (from, to) -> click(from); click(to) }
            type(*c.values.toTypedArray())
            click(c.button); rule.waitForIdle()
            assertTrue("${c.id} ${c.values}", texts().any { c.want in it })
        }
        // Three-card spreads never repeat a card.
        open("fun.tarot"); click("抽一张塔罗"); click("抽三张（过去/现在/未来）")
        /**
         * Runs twelve draws. Each draw is read from the single text that holds the past position;
         * every line of it ends with a card name after its last full-width space, and the three
         * names must all differ.
         */
        repeat(12) {
            click("生成"); rule.waitForIdle()
            val names = texts().single { "　过去　" in it }.lines().map { it.substringAfterLast('　') }
            assertEquals(names.toString(), 3, names.toSet().size)
        }
    }

    @Test fun imageToolsSaveAPngOfTheExpectedSize() {
        val src = image("src.png")
        // Exporting before any file is picked must report the missing file and write nothing.
        open("fun.meme"); click("生成并导出"); await("先选一个文件")
        listOf(
            Triple("fun.avatar", listOf(null, "100"), "头像-糯.png" to (128 to 128)),
            Triple("fun.meme", listOf(), "梗图.png" to (400 to 300)),
            Triple("fun.longimg", listOf("一\n\n二", "480"), "长文.png" to (480 to 259)),
            Triple("fun.wallpaper", listOf("300", "100"), "壁纸-300x200.png" to (300 to 200)),
            Triple("fun.pixel", listOf(), "像素风.png" to (200 to 144)),
        ).forEach { (id, values, out) ->
            open(id); click("选择文件"); pick(src); await("换一个文件")
            type(*values.toTypedArray())
            click("生成并导出")
            // The status line carries the exported width×height, e.g. 已导出 300×200. The file is
            // read back from cacheDir/export by its expected name only after that line appears.
            await("已导出 ${out.second.first}×${out.second.second}")
            val png = BitmapFactory.decodeFile(File(File(cache, "export"), out.first).path)
            assertEquals(out.second, png.width to png.height)
        }
        val wall = BitmapFactory.decodeFile(File(File(cache, "export"), "壁纸-300x200.png").path)
        // The top-left pixel of the wallpaper export must be exactly opaque 0xFF0A84FF, not the
        // source's rgb(0,0,90) at that spot.
        assertEquals(0xFF0A84FF.toInt(), wall.getPixel(0, 0))
        // 16-px cells zoomed 8×: each 8×8 block is one colour.
        val px = BitmapFactory.decodeFile(File(File(cache, "export"), "像素风.png").path)
        // Samples x and y from 8 to 15, the second 8×8 block on each axis. The 400×300 source
        // holds 25×18 whole 16-px cells, and at 8× zoom that gives the 200×144 size expected
        // above.
        assertEquals(1, (8 until 16).flatMap { x -> (8 until 16).map { y -> px.getPixel(x, y) } }.toSet().size)
    }

    @Test fun notesAreKeptAcrossARestart() {
        open("fun.notes")
        type("买牛奶\n取快递"); click("存下来")
        await("已记 2 条")
        // readString suspends, so runBlocking reads the stored notes. Waiting until the second
        // line is stored makes sure the write has landed before recreate.
        rule.waitUntil(10_000) { "取快递" in runBlocking { App.prefs.readString("notes") } }
        rule.activityRule.scenario.recreate()
        open("fun.notes")
        await("买牛奶"); await("已记 2 条")
    }

    @Test fun tarotSeedReproducesADistinctSpread() {
        open("fun.tarot2")
        type("abc"); click("用这个种子"); await("种子需要一个整数")
        fun spread(): List<String> {
            type("42"); click("用这个种子"); rule.waitForIdle()
            val t = texts()
            // For each position label, the card name is the first later text that is not the
            // reversed marker 逆位, so a reversed card still yields its name.
            return listOf("过去", "现在", "未来").map { p -> t.drop(t.indexOf(p) + 1).first { it != "逆位" } }
        }
        val first = spread()
        click("再抽一次"); rule.waitForIdle()
        assertEquals(first, spread())
        assertEquals(3, first.toSet().size)
    }

    @Test fun typewriterClicksOnTyping() {
        open("fun.keysound")
        type("ab"); await("已经响过 1 次")
        click("压到最低"); await("强度已压到最低")
    }

    /** One-photo library standing in for MediaStore's images. */
    private class Album : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores every query argument and always returns one row with _ID 7, the id whose content
         * Uri is given the sea picture's stream below.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf<Any>(7L, "海边.png")) }
        override fun getType(u: Uri) = "image/png"
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun randomWallpaperIsSetFromTheLibrary() {
        // 'media' is MediaStore's authority, so image queries against MediaStore are answered by
        // Album.
        ShadowContentResolver.registerProviderInternal("media", Album())
        val sea = image("sea.png")
        // Each time the image Uri with id 7 is opened, it yields a new stream of sea.png.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)) { sea.inputStream() }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        open("fun.randomwp")
        await("1 张图")
        click("换一张"); await("海边.png")
        click("设为壁纸"); await("已设为桌面壁纸")
        // Reads the bitmap the shadow holds for the home screen; the page must show that same
        // width and height inside full-width parentheses.
        val set = shadowOf(WallpaperManager.getInstance(rule.activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        assertTrue(texts().any { "（${set.width}×${set.height}）" in it })
    }

    @Test fun qrArtRedrawsTheServiceCodeAndSavesIt() {
        StubServer.start()
        open("fun.qrart2")
        click("在本机重画"); await("　原图 ")
        click("存到相册"); await("已导出")
    }
}
