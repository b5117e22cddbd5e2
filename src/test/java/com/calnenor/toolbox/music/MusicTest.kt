package com.calnenor.toolbox.music

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.calnenor.toolbox.App
import com.calnenor.toolbox.StubServer
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.media.Playlists
import com.calnenor.toolbox.media.Subtitles
import com.calnenor.toolbox.net.Api
import com.calnenor.toolbox.net.MusicApi
import com.calnenor.toolbox.net.MusicException
import com.calnenor.toolbox.net.MusicQuality
import com.calnenor.toolbox.net.MusicSession
import com.calnenor.toolbox.net.MusicSource
import com.calnenor.toolbox.net.MusicTrack
import com.calnenor.toolbox.ui.renamePlaylist
import java.io.File
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 音乐：对着本机的音乐替身（stubs/hosts/api.i-meto.com.py）搜歌、收歌单、放歌看歌词、下载。 */
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun stub() { StubServer.start() }

    /** 等主线程把协程和播放器回调跑完。 */
    private fun waitMain(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "等不到：$what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** 像界面那样在 App.scope（主线程）里跑，边跑边转主线程。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> app(block: suspend () -> T): T {
        val job = App.scope.async { block() }
        waitMain("协程") { job.isCompleted }
        return job.getCompleted()
    }

    @Test fun searchRanksAcrossSourcesAndPages() {
        // 第一次碰 MusicSession 时它在 App.scope 上读回最近搜索；先等这次读回落地，免得它盖掉这轮搜索记下的词
        app { App.prefs.putString("music.recents", "旧词") }
        waitMain("启动读回最近搜索") { MusicSession.recents == listOf("旧词") }
        MusicSession.query = "晴天的风"
        MusicSession.searchNow()
        waitMain("搜索") { !MusicSession.loading }
        // 三个平台里同名同歌手的一首合成一条，全中的排最前
        assertEquals("晴天的风", MusicSession.results.first().title)
        assertEquals(1, MusicSession.results.count { it.title == "晴天的风" })
        // 搜出过歌的词记进最近搜索，并落盘
        waitMain("最近搜索落盘") { app { App.prefs.readString("music.recents") }.startsWith("晴天的风") }
        val all = app { MusicApi.searchAll("晴", 20) }
        assertEquals(MusicSource.searchable().toSet(), all.tracks.map { it.source }.toSet())
        // 每个平台一页一首：第一页还能翻，翻完第二页就到头
        val p1 = app { MusicApi.searchAll("晴", 1, 0) }
        val p2 = app { MusicApi.searchAll("晴", 1, 1) }
        assertTrue(p1.more)
        assertEquals(emptySet<String>(), p1.tracks.map { it.title }.toSet() intersect p2.tracks.map { it.title }.toSet())
        assertEquals(all.tracks.size, MusicApi.mergeBest(p1.tracks, p2.tracks).size)
    }

    @Test fun adoptedPlaylistIsKeptOnAShelf() = app {
        val brief = MusicApi.PlaylistBrief(MusicSource.NETEASE, "5001", "夏天的午后", null, 0, "小舟", "")
        assertEquals(3, Playlists.adopt(brief, MusicApi.playlistTracks(brief)))
        // 重启后读的就是存下来的这份
        val kept = Playlists.decode(App.prefs.readString("music.playlists")).single { it.name == "夏天的午后" }
        assertEquals(listOf("晴天的风", "雨后街角", "海风与你"), kept.items.map { it.title })
        assertEquals("NETEASE:5001", kept.from)
        assertEquals(3, Playlists.refresh("夏天的午后"))
    }

    @Test fun playsATrackWithItsLyricAndDownloadsIt() {
        val track = app { MusicApi.search(MusicSource.NETEASE, "星河", 5, 0) }.single()
        MusicPlayer.playAll(ctx, listOf(track), 0)
        waitMain("取流") { !MusicPlayer.busy }
        assertEquals(null, MusicPlayer.error)
        waitMain("装填") { MusicPlayer.durationMs() > 0 }
        assertEquals(14_000L, MusicPlayer.durationMs() / 100 * 100)
        MusicPlayer.seekToMs(7_500)
        assertEquals("桨声落进银河里", MusicPlayer.lyricLine())
        // 播放、暂停时通知上的按钮跟着变
        val nm = shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java))
        fun toggleTitle() = nm.allNotifications.single().actions[1].title.toString()
        waitMain("开播") { MusicPlayer.playing }
        assertEquals("暂停", toggleTitle())
        MusicPlayer.toggle(ctx)
        waitMain("暂停") { !MusicPlayer.playing }
        assertEquals("播放", toggleTitle())
        // 正放着时换一首取不到地址的歌：旧的那首也停下
        MusicPlayer.toggle(ctx)
        waitMain("再开播") { MusicPlayer.playing }
        MusicPlayer.playAll(ctx, listOf(MusicTrack(MusicSource.NETEASE, "9999", "x", "", "", 0, null)), 0)
        waitMain("取不到地址") { MusicPlayer.error != null }
        assertTrue(!MusicPlayer.playing)
        MusicPlayer.stop(ctx)

        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val done = app { MusicPlayer.downloadOnce(ctx, track) }
        val saved = ctx.contentResolver.openInputStream(done.uri!!)!!.use { it.readBytes() }
        val served = app { Api.getBytes(MusicApi.stream(track, MusicQuality.HIGH).url) }
        assertArrayEquals(served, saved)
        assertEquals("苏晚 - 星河入梦.mp3", done.name)
    }

    @Test fun playsALocalSongWithItsLrc() {
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val star = app { MusicApi.search(MusicSource.NETEASE, "星河", 5, 0) }.single()
        val wav = app { Api.getBytes(MusicApi.stream(star, MusicQuality.HIGH).url) }
        val song = Uri.parse("content://media/external/audio/media/1")
        store.files[song] = File.createTempFile("song", ".wav").apply { writeBytes(wav) }
        store.files[Uri.parse("content://media/external/file/2")] =
            File.createTempFile("song", ".lrc").apply { writeText("[00:00.00]灯下读信\n[00:05.00]窗外起风") }
        // 同一文件夹下同名的 .lrc
        store.rows["$song"] = arrayOf("夜读.wav", "Music/")
        store.rows["content://media/external/file 夜读.lrc Music/"] = arrayOf(2L)
        MusicPlayer.playLocal(ctx, listOf(MusicTrack(MusicSource.LOCAL, "1", "夜读", "", "", 0, null, "$song")), 0)
        waitMain("装填和歌词") { MusicPlayer.durationMs() > 0 && MusicPlayer.lyricCues.isNotEmpty() }
        MusicPlayer.seekToMs(6_000)
        assertEquals("窗外起风", MusicPlayer.lyricLine())
        MusicPlayer.stop(ctx)
    }

    @Test fun renameKeepsTheDescription() = app {
        Playlists.create("晨跑")
        // 名字不动、名字带尾空格：说明都存在歌单现在的名字下
        for ((typed, now) in listOf("晨跑" to "晨跑", "Run " to "Run")) {
            val msg = mutableStateOf("")
            renamePlaylist("晨跑", mutableStateOf(typed), mutableStateOf("说明$now"), msg, mutableStateOf(true))
            assertEquals("改好了。", msg.value)
            assertEquals("说明$now", Playlists.shelf(now)?.desc)
        }
    }

    @Test fun downloadsShowTheirNotice() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val track = app { MusicApi.search(MusicSource.NETEASE, "星河", 5, 0) }.single()
        MusicPlayer.playAll(ctx, listOf(track), 0)
        MusicPlayer.download(ctx)
        waitMain("下载完成") { Notice.title == "下载完成" }
        assertTrue(Notice.detail!!.startsWith("苏晚 - 星河入梦.mp3") && Notice.detail!!.endsWith("存在 Music/糯叽工具箱"))
        MusicPlayer.stop(ctx)
        MusicPlayer.downloadPlaylist(ctx, listOf(track), "夜航")
        waitMain("歌单下载完成") { Notice.title == "歌单下载完成" }
        assertEquals("「夜航」下完：成功 1 首", Notice.detail)
    }

    @Test fun rules() = app {
        assertEquals(MusicApi.AutoFound(emptyList(), false), MusicApi.searchAll("没有这首歌", 20))
        // 没有的歌、会员歌：取不到地址
        for (id in listOf(MusicSource.NETEASE to "9999", MusicSource.KUWO to "3003")) {
            val t = MusicTrack(id.first, id.second, "x", "", "", 0, null)
            assertTrue(runCatching { MusicApi.stream(t, MusicQuality.STANDARD) }.exceptionOrNull() is MusicException)
        }
        val s = MusicApi.stream(MusicTrack(MusicSource.NETEASE, "1004", "海风与你", "陈一", "", 0, null), MusicQuality.STANDARD)
        assertTrue(s.preview)
        val cues = Subtitles.parseLrc(s.lyric!!)
        assertEquals(listOf(0L, 6_000_000L), cues.map { it.startUs })
        assertEquals("我只记得你笑", Subtitles.lyricAt(cues, 6_500_000))
        // 同歌留更好的那份（带封面），相关度：全中 > 开头 > 包含
        val bare = MusicTrack(MusicSource.NETEASE, "1", "晴川", "许慕", "", 0, null)
        val rich = bare.copy(source = MusicSource.KUWO, cover = "c")
        assertEquals(listOf(rich), MusicApi.mergeBest(listOf(bare), listOf(rich)))
        val order = listOf("晴", "晴川", "万里晴空").map { bare.copy(title = it) }
        assertEquals(order, order.reversed().sortedByDescending { MusicApi.relevance("晴", it) })
    }
}

/** 测试里的 MediaStore：insert 给新 uri，内容写进临时文件；query 按「uri 和参数」查 [rows]。 */
class FakeMediaStore : ContentProvider() {
    val files = mutableMapOf<Uri, File>()
    val rows = mutableMapOf<String, Array<Any>>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${files.size + 1}").also { files[it] = File.createTempFile("media", ".bin") }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 1
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        rows[listOf(uri, *a.orEmpty()).joinToString(" ")]?.let { MatrixCursor(p).apply { addRow(it) } }
    override fun getType(uri: Uri): String? = null
}
