/*
 * Runs music playback for the whole app through a single lazily built ExoPlayer and exposes every
 * playback, lyric, queue and download value as Compose state that the UI reads. playAll or
 * playLocal sets the queue, then start picks a track. A local uri goes straight to openLocal; any
 * other track launches a coroutine on App.scope that asks MusicApi for a stream and passes it to
 * open. Each new start cancels the previous loadJob, so only the latest choice reaches the player.
 * Downloads fetch the stream again and save it through Exporter, one track at a time, each on its
 * own job with its own progress fields. The three toggles are written to App.prefs in the
 * background and read back by restore.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.calnenor.toolbox.App
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.core.SaveTo
import com.calnenor.toolbox.net.Api
import com.calnenor.toolbox.net.MusicApi
import com.calnenor.toolbox.net.MusicQuality
import com.calnenor.toolbox.net.MusicStream
import com.calnenor.toolbox.net.MusicTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 音乐播放：播放、暂停、上一首、下一首、播放列表和下载。
 *
 * 底下是一个 ExoPlayer；界面要画的都在下面这些状态里，UI 只管读。
 */
object MusicPlayer {

    /**
     * Preference keys for the three toggles; restore reads the saved values back through the
     * fields of App.prefs.snapshot().
     */
    private const val KEY_LYRIC_BAR = "music.lyricBar"
    private const val KEY_MODE = "music.mode"
    private const val KEY_PINNED = "music.pinnedPanel"

    // 正在放的这首。null 就是没在放
    var current: MusicTrack? by mutableStateOf(null)
        private set
    var playing by mutableStateOf(false)
        internal set
    fun isPlaying(): Boolean = playing
    // 正在去拿地址
    var busy by mutableStateOf(false)
        internal set
    // 没拿到地址，或者播放报了错
    var error: String? by mutableStateOf(null)
        internal set

    /** 音质档位。换首歌它不动。 */
    var quality: MusicQuality by mutableStateOf(MusicQuality.HIGH)
        private set

    // 当前这首的歌词轴。一首一首换
    var lyricCues: List<Subtitles.Cue> by mutableStateOf(emptyList())
        internal set

    var channel: String by mutableStateOf("") // 取流的通道名；本地文件就是「本地文件」
        private set
    var previewOnly by mutableStateOf(false) // true：这条通道只给试听片段
        private set
    var streamBytes by mutableStateOf(-1L) // 完整版多大。-1 拿不准
        private set
    var downloadProgress by mutableStateOf(-1f) // 0~1。-1：这回没在下
        internal set
    var downloadText by mutableStateOf("")
        internal set

    // 播放列表的长度和当前指针
    var queueSize by mutableStateOf(0) // 给界面画「第几首/共几首」用
        private set
    var queueIndex by mutableStateOf(-1)
        private set

    /** 唯一的 ExoPlayer，用 applicationContext 建。 */
    private var player: ExoPlayer? = null

    /**
     * Fetch-and-open coroutine for the track being started; start and stop cancel it, so a slow
     * earlier fetch cannot open over a later choice.
     */
    private var loadJob: Job? = null
    /**
     * Last stream handed to open; openLocal and stop set it back to null.
     */
    private var stream: MusicStream? = null
    private var downloadJob: Job? = null
    /**
     * Batch job started by downloadPlaylist; cancelPlaylist cancels it.
     */
    private var plJob: Job? = null

    // 歌词横条开关
    var lyricBar by mutableStateOf(true)
        internal set
    // 桌面歌词（悬浮窗）开关，默认关
    var pinnedPanel by mutableStateOf(false)
        internal set
    var mode: PlayMode by mutableStateOf(PlayMode.ORDER)
        internal set
    var queue: List<MusicTrack> by mutableStateOf(emptyList())
        private set
    /**
     * plTotal counts only tracks that need a download, because local ones are filtered out before
     * it is set; plActive blocks a second batch while one runs.
     */
    var plTotal by mutableStateOf(0)
        private set
    var plDone by mutableStateOf(0)
        internal set
    var plActive by mutableStateOf(false)
        internal set
    var plText by mutableStateOf("")
        internal set
    var plShelf by mutableStateOf("")
        private set

    // 桌面悬浮歌词开关：先改界面状态，再落到偏好里
    fun setPinnedPanel(context: Context, on: Boolean) {
        pinnedPanel = on
        // The UI state changes at once and the write runs later; a failed write is swallowed, so
        // the toggle works now but may not survive a restart.
        App.scope.launch {
            try {
                App.prefs.putString(KEY_PINNED, on.toString())
            } catch (_: Throwable) {
            }
        }
    }

    fun setLyricBar(context: Context, on: Boolean) {
        lyricBar = on
        App.scope.launch {
            try {
                App.prefs.putString(KEY_LYRIC_BAR, on.toString())
            } catch (_: Throwable) {
            }
        }
    }

    fun setMode(context: Context, m: PlayMode) {
        mode = m
        App.scope.launch {
            try {
                App.prefs.putString(KEY_MODE, m.name)
            } catch (_: Throwable) {
            }
        }
    }

    fun cycleMode(context: Context) {
        val all = PlayMode.entries
        // Steps to the next PlayMode entry and wraps around: with four entries and mode at index
        // 3, (3 + 1) % 4 = 0 gives the first entry again.
        setMode(context, all[(all.indexOf(mode) + 1) % all.size])
    }

    /**
     * 读一回偏好，把界面上的开关摆回去。
     */
    fun restore(context: Context) {
        App.scope.launch {
            try {
                val s = App.prefs.snapshot()
                // The snapshot arrives asynchronously, so this check runs only after it returns; a
                // session already playing keeps its live toggles and is not overwritten by stored
                // ones.
                if (!hasSession()) {
                    pinnedPanel = s.pinnedPanel
                    lyricBar = s.musicLyricBar
                    // A missing or unknown stored name falls back to ORDER.
                    mode = PlayMode.entries.find { it.name == s.musicMode } ?: PlayMode.ORDER
                }
            } catch (_: Throwable) {
            }
        }
    }

    // ---------------------------------------------------------------------
    //  播放列表
    // ---------------------------------------------------------------------

    /** 放本地文件：列表原样交过来。 */
    fun playLocal(context: Context, tracks: List<MusicTrack>, index: Int) {
        // An empty list is ignored, so the current queue and track stay as they were; unlike
        // playAll, this leaves quality unchanged.
        if (tracks.isEmpty()) return
        queue = tracks
        queueSize = tracks.size
        start(context, index)
    }

    /**
     * 把一整个列表铺开，从第 [index] 首起放。
     *
     * [q] 不传就用当前音质。
     */
    fun playAll(context: Context, tracks: List<MusicTrack>, index: Int,
                q: MusicQuality = quality) {
        if (tracks.isEmpty()) return
        // start reads quality for every later track, so this choice also applies to next, prev and
        // download.
        quality = q
        queue = tracks
        queueSize = tracks.size
        start(context, index)
    }

    fun toggle(context: Context) {
        // Also reached while a remote track is still fetching its stream; start then cancels that
        // fetch and begins again. After stop or a failed start, current is null and nothing
        // happens.
        val p = player ?: run {
            // 播放器还没建起来：有当前这首就重新开
            if (current != null) start(context, queueIndex); return
        }
        if (p.isPlaying) p.pause() else {
            // A finished track replays from the beginning instead of staying at its end.
            if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
            p.play()
        }
    }

    fun next(context: Context) = step(context, 1)

    fun playFrom(context: Context, index: Int) {
        if (index !in queue.indices) return
        start(context, index)
    }

    fun prev(context: Context) = step(context, -1)

    private fun step(context: Context, by: Int) {
        if (queue.isEmpty()) return
        // The double modulo keeps the index in range even for negative sums: queueIndex 0, by -1,
        // size 5 gives (-1 % 5 + 5) % 5 = 4, the last track; after a failure left queueIndex at
        // -1, next gives 0.
        val n = ((queueIndex + by) % queue.size + queue.size) % queue.size
        start(context, n)
    }

    // 放完了怎么办：按播放模式自己决定下一首。
    internal fun onEnded(context: Context) {
        // ONE restarts the same media without going through start, so stream, lyrics and channel
        // stay as they are.
        playing = false
        when (mode) {
            PlayMode.ORDER -> if (queueIndex + 1 < queue.size) step(context, 1) // 放完停在末尾
            PlayMode.LOOP -> if (queue.isNotEmpty()) step(context, 1)           // 到头了回第一首
            PlayMode.ONE -> { player?.seekTo(0); player?.play() }               // 原地循环
            // The size check is needed because with one track the loop below could never pick a
            // different index; a queueIndex of -1 accepts any draw.
            PlayMode.SHUFFLE -> if (queue.size > 1) {
                var n = queueIndex
                while (n == queueIndex) n = (Math.random() * queue.size).toInt()
                start(context, n)                                               // 只防抽中当前这首
            }
        }
    }

    fun seekToFraction(f: Float) {
        val p = player ?: return
        val d = p.duration
        // Unknown duration makes this a no-op. With duration 200000 ms and f 0.25, it seeks to
        // 50000 ms; f outside 0..1 is clamped first.
        if (d > 0 && d != C.TIME_UNSET) p.seekTo((d * f.coerceIn(0f, 1f)).toLong())
    }

    // 按毫秒直接跳
    fun seekToMs(ms: Long) {
        val p = player ?: return
        if (ms < 0) return
        p.seekTo(ms.coerceAtLeast(0))
    }

    // 毫秒为单位
    fun positionMs(): Long = player?.currentPosition ?: 0L

    fun durationMs(): Long {
        val d = player?.duration ?: 0L
        // ExoPlayer reports an unknown length as C.TIME_UNSET; this turns that and any negative
        // value into 0.
        return if (d == C.TIME_UNSET || d < 0) 0L else d
    }

    fun fraction(): Float {
        val p = player ?: return 0f
        val d = p.duration
        if (d == C.TIME_UNSET || d <= 0) return 0f
        // Example: position 30000 ms in a 120000 ms track gives 0.25.
        return (p.currentPosition.toFloat() / d).coerceIn(0f, 1f)
    }

    fun positionText(): Pair<String, String> {
        val p = player ?: return "0:00" to "0:00"
        val d = if (p.duration == C.TIME_UNSET) 0L else p.duration
        return TimeFormat.clock(p.currentPosition, false) to TimeFormat.clock(d, false)
    }

    // 这首没歌词，或者这一段没词，就是空串
    fun lyricLine(): String {
        val p = player ?: return ""
        // Cue times are in microseconds, so a position of 30000 ms is looked up as 30000000 µs.
        return Subtitles.lyricAt(lyricCues, p.currentPosition * 1000L)
    }

    // 当前句 + 下一句
    fun lyricPair(): Pair<String, String> {
        val p = player ?: return "" to ""
        val us = p.currentPosition * 1000L
        // The second line is the first cue in list order whose startUs is later than now, or empty
        // when none is.
        return Subtitles.lyricAt(lyricCues, us) to
            (lyricCues.firstOrNull { it.startUs > us }?.text ?: "")
    }

    fun stop(context: Context) {
        // 主动停：悬浮歌词跟着收
        DesktopLyrics.hide()
        // Cancelling the fetch first keeps a late open from building a new player after this one
        // is released.
        loadJob?.cancel()
        runCatching { player?.stop() }
        runCatching { player?.release() }
        // Nulling the field makes ensure build a fresh player next time. queue itself is kept
        // while queueIndex becomes -1, so a later next starts from the first track.
        player = null
        stream = null
        lyricCues = emptyList()
        channel = ""; streamBytes = -1; previewOnly = false
        downloadProgress = -1f; downloadText = ""
        current = null
        playing = false
        busy = false
        queueIndex = -1
        MusicService.stop(context)
    }

    /** 现在有没有人占着会话 */
    fun hasSession(): Boolean = current != null

    // ---------------------------------------------------------------------
    //  打开一首 = 换首歌 → 拿地址 → 装填 → 播放
    // ---------------------------------------------------------------------

    private fun start(context: Context, index: Int) {
        // An out-of-range index returns before any state is touched.
        val track = queue.getOrNull(index) ?: return
        loadJob?.cancel()
        current = track; queueIndex = index
        // busy stays true until open finishes or the failure branch clears it.
        error = null; busy = true
        lyricCues = emptyList()
        val app = context.applicationContext
        MusicService.begin(app)

        // 本地文件不用去任何地方问地址。
        val lp = track.localUri
        if (lp != null) {
            busy = false
            // Local tracks get no stream, so channel, previewOnly and streamBytes are reset in
            // openLocal instead.
            lyricCues = emptyList()
            openLocal(app, track); return
        }

        loadJob = App.scope.launch {
            runCatching {
                // 先拿地址，再装填；open 里会把 busy 放下
                val s = MusicApi.stream(track, quality)
                open(app, track, s)
            }.onFailure {
                // 被新的一首顶掉不算失败
                if (it is CancellationException) return@onFailure
                runCatching { player?.stop() }
                // Clearing current makes hasSession false and lets toggle do nothing until a track
                // is chosen again.
                current = null; queueIndex = -1; busy = false; playing = false
                // A blank exception message falls back to the default text, just as a null message
                // does.
                error = it.message?.ifBlank { null } ?: "这首手机上放不了"
                MusicService.stop(app)
            }
        }
    }

    /** 本地文件：给本地 uri 就放。 */
    private fun openLocal(context: Context, track: MusicTrack) {
        val p = ensure(context)
        channel = "本地文件"; previewOnly = false; streamBytes = -1; stream = null; error = null
        // Safe to assert here only because start calls this after checking localUri for null.
        val localUri = track.localUri!!
        p.setMediaItem(MediaItem.fromUri(localUri))
        p.prepare(); p.play()
        App.scope.launch {
            // 本地这首的词取同名 .lrc
            loadLyrics(context, track)
        }
    }


     internal fun open(context: Context, track: MusicTrack, s: MusicStream) {
        val p = ensure(context)
        stream = s
        channel = s.channel; previewOnly = s.preview; streamBytes = s.bytes
        // Lyrics come with the stream; when it has none, the cue list is empty.
        lyricCues = s.lyric?.let { Subtitles.parseLrc(it) } ?: emptyList()

        // 带上通道给的请求头，渐进式边下边放
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(s.headers["User-Agent"] ?: "Mozilla/5.0")
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(s.headers)
        // DefaultDataSource hands http(s) uris to the factory above and reads file and content
        // uris itself.
        val source = ProgressiveMediaSource.Factory(
            DefaultDataSource.Factory(context, http),
        ).createMediaSource(MediaItem.fromUri(s.url))

        p.setMediaSource(source)
        p.prepare()
        p.play()
        // busy drops once playback is requested, not when audio starts buffering or playing.
        busy = false
    }

    // ---------------------------------------------------------------------
    //  下载 = 再取一次地址，落盘
    // ---------------------------------------------------------------------

    /**
     * 下载结果：存成的 uri、文件名、大小、存到哪；没存成或有话要说就写在 [reason]。
     */
    class Done(val uri: Uri?, val name: String, val bytes: Long, val where: SaveTo, val reason: String = "")

    // [onProgress] 给进度条用；不传就不报。
    // 存在哪由存歌设置定；自选文件夹用不了就回落到音乐库。
    internal suspend fun downloadOnce(app: Context, track: MusicTrack,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): Done {
        val st = runCatching { App.prefs.snapshot() }.getOrNull()
        // If the snapshot fails, the track is saved to the music library.
        val saveTo = st?.saveTo ?: SaveTo.MUSIC
        // 自选文件夹：能用的时候才用，不能用（被删了/没授权）就回落到音乐库
        val tree = st?.saveTree.orEmpty()
        // The custom folder counts as usable only if it is chosen, non-blank and passes
        // treeUsable; an exception from treeUsable counts as unusable.
        val customOk = saveTo == SaveTo.CUSTOM && tree.isNotBlank()
            && runCatching { Exporter.treeUsable(app, Uri.parse(tree)) }.getOrDefault(false)
        val fellBack = saveTo == SaveTo.CUSTOM && !customOk
        // Example: CUSTOM with a revoked folder gives fellBack true, where MUSIC and kind AUDIO,
        // so Exporter.save files it as audio.
        val where = if (fellBack) SaveTo.MUSIC else saveTo
        val kind = if (where == SaveTo.MUSIC) ExportKind.AUDIO else ExportKind.FILE
        // A blank artist becomes 未知歌手, as in "未知歌手 - Title.mp3"; the extension is always .mp3.
        val name = "${track.artist.ifBlank { "未知歌手" }} - ${track.title}.mp3"

        if (track.localUri != null) {             // 本地文件本来就在手机上
            return Done(null, name, 0, where, "这首已经在手机里了，不用再下")
        }
        // The stream is fetched again at the current quality, not reused from playback.
        val s = runCatching { MusicApi.stream(track, quality) }.getOrElse {
            return Done(null, name, 0, where, "没取到下载地址：${it.message?.take(60) ?: "网络异常"}")
        }
        var note = ""
        val tmp = Exporter.tempFile(app, name)
        val dl = runCatching { Api.download(s.url, tmp, s.headers, onProgress) }
        if (dl.isFailure) {
            // The partial temp file is removed before the failure result is returned.
            runCatching { tmp.delete() }
            // Adds a note that a preview-only channel can give no more than its clip.
            val tail = if (s.preview) "（这条通道只给试听片段，下下来也只有那一段）" else ""
            return Done(null, name, 0, where, "下载中断：${dl.exceptionOrNull()?.message?.take(70) ?: "网络不通"}$tail")
        }
        val bytes = tmp.length()
        val res = runCatching {
            if (customOk) Exporter.saveToTree(app, tmp, name, "audio/mpeg", Uri.parse(tree))
            else Exporter.save(app, tmp, name, "audio/mpeg", if (fellBack) ExportKind.AUDIO else kind)
        }
        // The temp file is deleted whether the save worked or not; bytes was read before this.
        runCatching { tmp.delete() }
        if (fellBack) note = "自选的那个文件夹已经不能写了，这次存到「音乐/糯叽工具箱」。"
        return res.fold({ Done(it, name, bytes, where, note) }) {
            Done(null, name, bytes, where, "存不进去：${it.message?.take(60) ?: "系统拒绝"}")
        }
    }

    /** 把当前这首整首下下来：再取一次地址。 */
    fun download(context: Context) {
        val track = current ?: return
        // A value of 0 or more means a download is running, so a second tap is ignored.
        if (downloadProgress >= 0f) return
        downloadJob?.cancel()
        downloadProgress = 0f
        downloadText = "重新取地址…"
        val app = context.applicationContext
        downloadJob = App.scope.launch {
            try {
                downloadTrack(app, track)
            } finally {
                // Progress is reset even on failure or cancellation, while downloadText stays
                // until clearDownloadText.
                downloadProgress = -1f
            }
        }
    }

    // ---------------------------------------------------------------------
    //  批量下载歌单 = 一首一首过
    // ---------------------------------------------------------------------
    // 一首下不动不影响下一首。点取消就停，已经落盘的留着。
    fun downloadPlaylist(context: Context, tracks: List<MusicTrack>, shelf: String) {
        val app = context.applicationContext
        // Only one batch runs at a time.
        if (plActive) {
            Notice.show("正在下另一个歌单", "等这一单下完或者先点取消。", kind = Notice.Kind.INFO)
            return
        }
        val list = tracks.filter { it.localUri == null }   // 本地的本来就在手机里
        if (list.isEmpty()) {
            Notice.show("这个歌单没有能下的歌", "里面的本地歌曲已经在手机里了。", kind = Notice.Kind.INFO); return
        }
        plActive = true; plShelf = shelf; plTotal = list.size; plDone = 0
        plText = "开始下「$shelf」"
        // Hands the filtered list to the three-argument downloadPlaylist on App.scope.
        plJob = App.scope.launch { downloadPlaylist(list, shelf, app) }   // 跟着 App.scope 走
    }

    // 取消当前歌单：只是喊停和清状态，已落盘的文件留着。
    fun cancelPlaylist() {
        // plDone is not reset, so the UI can still show how far the batch got.
        plJob?.cancel()
        plActive = false
        plText = "已取消「$plShelf」"
    }

    // 下完留着的那句提示，点一下就清掉
    fun clearDownloadText() {
        // Does nothing while a download is running.
        if (downloadProgress < 0) downloadText = ""
        // 下载中点进度条，是问进度，不是问撤回。
    }

    private fun ensure(context: Context): ExoPlayer {
        player?.let { return it }
        // 用 applicationContext 建，不跟着界面走
        val p = ExoPlayer.Builder(context.applicationContext).build()
        // Passing true lets ExoPlayer handle audio focus with these attributes.
        p.setAudioAttributes(AudioAttributes.DEFAULT, true)
        p.addListener(EnsurePlayerListener(context))
        player = p
        return p
    }
}
