/*
 * Keeps the user's playlists as one Compose state list that is read once from App.prefs as JSON
 * and written back in full after each change. Every change builds a new list and assigns it,
 * rather than editing items in place, and then calls persist. Playlists are found by name, using
 * the first match. Tracks are stored as Entry records and turned back into MusicTrack when read.
 * An imported playlist keeps "SOURCE:id" in from, and refresh uses that to fetch the tracks again
 * and pass them back through adopt.
 */
package com.calnenor.toolbox.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.App
import com.calnenor.toolbox.net.MusicApi
import com.calnenor.toolbox.net.MusicException
import com.calnenor.toolbox.net.MusicSource
import com.calnenor.toolbox.net.MusicTrack
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 本地歌单：内置排行榜 + 用户歌单。
 *
 * - [charts]：内置排行榜（网易云榜单 id）。
 * - 用户歌单：持久化为 JSON，app 内可增/删/改名/改说明，也可导入在线歌单并按来源刷新。
 */
object Playlists {

    /**
     * add uses this name when it is given a blank name, and Shelf uses it for name when the field
     * is missing from stored JSON.
     */
    const val DEFAULT = "我的歌单"

    /** 排行榜：榜单 id、显示名、说明、来源。 */
    data class Chart(val id: String, val name: String, val desc: String, val source: MusicSource)

    /** 内置排行榜。 */
    val charts: List<Chart> = listOf(
        Chart("3778678", "热歌榜", "一周内听得最多的歌，每天更新", MusicSource.NETEASE),
        Chart("3779629", "新歌榜", "最近上架的新歌", MusicSource.NETEASE),
        Chart("19723756", "飙升榜", "这几天涨得最快的歌", MusicSource.NETEASE),
        Chart("2884035", "原创榜", "音乐人自己写的歌", MusicSource.NETEASE),
        Chart("991319590", "中文说唱榜", "中文说唱在播的", MusicSource.NETEASE),
        Chart("71384707", "古典榜", "钢琴、交响、协奏曲", MusicSource.NETEASE),
        Chart("71385702", "ACG 榜", "动画、游戏、同人", MusicSource.NETEASE),
        Chart("60198", "美国 Billboard", "Billboard 公告牌单曲榜", MusicSource.NETEASE),
        Chart("60131", "日本 Oricon", "日本公信榜", MusicSource.NETEASE),
    )

    /** 一首歌的可序列化镜像。 */
    @Serializable
    data class Entry(
        val source: String = "",
        val id: String = "",
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val durationSec: Int = 0,
        val cover: String = "",
    )

    /**
     * 用户歌单一个槽位。除了名，还装得下：说明/封面/作者/来源（导入进来的在线歌单带这些，刷新靠 from）。
     * 默认参数给 kotlinx.serialization 当可省字段。
     */
    @Serializable
    data class Shelf(
        val name: String = DEFAULT,
        val items: List<Entry> = emptyList(),
        val desc: String = "",      // 歌单说明（在线歌单带）
        val cover: String = "",     // 歌单封面 URL（在线歌单带；没有则用首首歌当封面）
        val author: String = "",    // 创建者/来源标签
        val from: String = "",      // 在线来源 "SOURCE:id"（非空=可直拉刷新；空=纯本地歌单）
    )

    /** 是否是导入的在线歌单（from 非空，可刷新）。 */
    fun adopted(shelf: Shelf): Boolean = shelf.from.isNotBlank()

    /**
     * Assigning a new list is what notifies Compose observers. The private setter means only this
     * object's methods can change the list.
     */
    var shelves: List<Shelf> by mutableStateOf(emptyList()); private set
    /**
     * Set by load so that storage is read only on the first call.
     */
    var loaded: Boolean by mutableStateOf(false); private set

    private const val KEY = "music.playlists"
    private val json = Json { ignoreUnknownKeys = true }   // 忽略未知字段
    /**
     * This getter builds a new list serializer on each access.
     */
    private val type: KSerializer<List<Shelf>> get() = ListSerializer(Shelf.serializer())

    // JSON 编解码；解析失败时返回空列表。
    fun encode(list: List<Shelf>): String = json.encodeToString(type, list)
    /**
     * Blank text becomes "[]", so empty storage decodes to an empty list. Malformed JSON also
     * decodes to an empty list.
     */
    fun decode(text: String): List<Shelf> =
        runCatching { json.decodeFromString(type, text.ifBlank { "[]" }) }.getOrDefault(emptyList())

    /** 从存储装载歌单（已装载则跳过）。 */
    suspend fun load() {
        if (loaded) return
        shelves = decode(App.prefs.readString(KEY, ""))
        loaded = true
    }

    /**
     * Writes the whole current list under KEY, not just the playlist that changed.
     */
    private suspend fun persist() {
        App.prefs.putString(KEY, encode(shelves))
    }

    /** 把一首歌加进指定歌单（名不存在就新建）。已有歌单经 MusicApi.mergeBest 合并去重。 */
    suspend fun add(shelfName: String, track: MusicTrack) {
        load()                                   // 调用方可能未先 load()，保证在已装载的列表上增改
        val name = shelfName.ifBlank { DEFAULT }
        // Uses the first playlist with this exact name. If none matches, the new playlist starts
        // with this one track, its author is "我" and it takes the track's cover.
        val idx = shelves.indexOfFirst { it.name == name }
        if (idx < 0) {
            shelves = shelves + Shelf(name, listOf(track.toEntry()), cover = track.cover ?: "", author = "我")
        } else {
            val cur = shelves[idx]
            // 同歌合一，只留一份。
            val merged = com.calnenor.toolbox.net.MusicApi.mergeBest(listOf(track), cur.items.map { it.toTrack() })
            // 已有封面保留；还没封面就取新加那首的封面当歌单封面（没有为空，展示端会回退到首首歌封面）。
            val cover = cur.cover.ifBlank { track.cover ?: "" }
            // Replaces the playlist in place and keeps the list order. For example, with [A, B, C]
            // and idx 1, the result is [A] + B' + [C].
            shelves = shelves.take(idx) + cur.copy(items = merged.map { it.toEntry() }, cover = cover) + shelves.drop(idx + 1)
        }
        persist()
    }

    /**
     * 导入一份在线歌单：曲目同歌合并后整张存为本地歌单（同名歌单则整张替换）。返回入库首数。
     */
    suspend fun adopt(brief: com.calnenor.toolbox.net.MusicApi.PlaylistBrief,
                      tracks: List<MusicTrack>): Int {
        load()
        // A blank name becomes "歌单 " followed by the id, so id 42 gives "歌单 42".
        val name = brief.name.ifBlank { "歌单 ${brief.id}" }
        // 批量归并：同歌只留更好那份。
        val merged = com.calnenor.toolbox.net.MusicApi.mergeBest(emptyList(), tracks)
        val shelf = Shelf(
            name = name,
            items = merged.map { it.toEntry() },
            desc = brief.desc,
            cover = brief.cover.orEmpty(),
            author = brief.creator.ifBlank { brief.source.label },
            from = "${brief.source.name}:${brief.id}",       // 记来源，刷新靠它
        )
        // A playlist with the same name is replaced whole, so its old items, description and
        // author are lost. If there is none, the new playlist goes at the end.
        val idx = shelves.indexOfFirst { it.name == name }
        shelves = if (idx < 0) shelves + shelf
                  else shelves.take(idx) + shelf + shelves.drop(idx + 1)
        persist()
        // This counts tracks after merging, so it can be smaller than tracks.size when duplicates
        // were merged.
        return merged.size
    }

    /**
     * **刷新**一张用户歌单：照它带的「来源+id」重新拉曲目，整份换新（保留名/说明/作者/来源）。
     * 纯本地歌单（无来源）返回 -1 不动。返回新首数（-1=无来源）。失败抛 [com.calnenor.toolbox.net.MusicException]。
     */
    @Throws(MusicException::class)
    suspend fun refresh(shelfName: String): Int {
        // This searches the current list without calling load, so before anything has loaded,
        // every name returns -1.
        val shelf = shelf(shelfName) ?: return -1
        // "NETEASE:123" gives "123". A from value with no colon gives an empty id, which returns
        // -1.
        val id = shelf.from.substringAfter(":", "")
        if (id.isBlank()) return -1
        // An unknown source prefix falls back to NETEASE, the same as toTrack does.
        val source = runCatching { com.calnenor.toolbox.net.MusicSource.valueOf(shelf.from.substringBefore(":")) }
            .getOrDefault(com.calnenor.toolbox.net.MusicSource.NETEASE)
        // The brief is built from the stored fields so that adopt keeps the same name,
        // description, author and source. A blank cover becomes null, and adopt's orEmpty turns it
        // back into "".
        val brief = com.calnenor.toolbox.net.MusicApi.PlaylistBrief(
            source = source, id = id, name = shelf.name, cover = shelf.cover.ifBlank { null },
            trackCount = shelf.items.size, creator = shelf.author, desc = shelf.desc,
        )
        // playlistTracks runs before adopt is called, so if it throws, the stored playlist stays
        // as it was.
        return adopt(brief, com.calnenor.toolbox.net.MusicApi.playlistTracks(brief))
    }

    /**
     * Removes the item at position index in the first playlist with this name. An index out of
     * range leaves the items as they are but still saves. This method does not call load.
     */
    suspend fun remove(shelfName: String, index: Int) {
        val idx = shelves.indexOfFirst { it.name == shelfName }
        if (idx < 0) return
        val cur = shelves[idx]
        shelves = shelves.take(idx) + cur.copy(items = cur.items.filterIndexed { i, _ -> i != index }) + shelves.drop(idx + 1)
        persist()
    }

    /** 删整个歌单（连曲目一起）。 */
    suspend fun drop(shelfName: String) {
        shelves = shelves.filterNot { it.name == shelfName }   // 同名多张一块扫没
        // Saves even when no playlist had this name.
        persist()
    }

    /** 新建一张空歌单（名为空或已存在返回 false）。 */
    suspend fun create(name: String, desc: String = ""): Boolean {
        load()
        val n = name.trim()
        // The trimmed name must match no existing name exactly, with case counting.
        if (n.isBlank() || shelves.any { it.name == n }) return false
        // The description is trimmed and the author is set to "我", the same as a playlist that add
        // creates.
        shelves = shelves + Shelf(n, emptyList(), desc.trim(), author = "我")
        persist()
        return true
    }

    /** 重命名歌单（新名已存在或空返回 false）。 */
    suspend fun rename(old: String, newName: String): Boolean {
        load()
        val n = newName.trim()
        // Keeping the current name is fine; only another playlist's name is refused.
        if (n.isEmpty() || shelves.any { it.name == n && n != old }) return false
        // Only the first playlist named old is renamed.
        val i = shelves.indexOfFirst { it.name == old }
        if (i < 0) return false
        shelves = shelves.take(i) + shelves[i].copy(name = n) + shelves.drop(i + 1)
        persist()
        return true
    }

    /** 改歌单说明。 */
    suspend fun setDesc(name: String, desc: String) {
        // There is no load here, and a name that is not found does nothing.
        val i = shelves.indexOfFirst { it.name == name }
        if (i < 0) return
        shelves = shelves.take(i) + shelves[i].copy(desc = desc.trim()) + shelves.drop(i + 1)
        persist()
    }

    /** 取一张歌单（没有返回 null）。 */
    fun shelf(name: String): Shelf? = shelves.firstOrNull { it.name == name }

    /** 歌单封面：有自带封面用它，没有从首首有封面的歌取（都没有则为空）。 */
    fun coverOf(shelf: Shelf): String =
        shelf.cover.ifBlank { shelf.items.firstOrNull { it.cover.isNotBlank() }?.cover.orEmpty() }

    /** 歌单总时长（各首时长之和，秒）。 */
    fun totalSec(shelf: Shelf): Int = shelf.items.sumOf { it.durationSec }

    /** 这首歌是不是已经在某张歌单里。 */
    fun contains(shelfName: String, track: MusicTrack): Boolean =
        shelf(shelfName)?.items?.any { it.source == track.source.name && it.id == track.id } ?: false

    /**
     * A null cover is stored as "", and the source is stored by its enum name.
     */
    private fun MusicTrack.toEntry() = Entry(source.name, id, title, artist, album, durationSec, cover.orEmpty())

    /** 把一张歌单的曲目还原成 [MusicTrack] 列表（没有该歌单返回空列表）。 */
    fun tracksOf(name: String): List<MusicTrack> =
        shelf(name)?.let { entriesToTracks(it) } ?: emptyList()

    /** 任意一份 [Shelf] 还原成曲目列表。 */
    fun entriesToTracks(shelf: Shelf): List<MusicTrack> = shelf.items.map { it.toTrack() }

    /**
     * A blank cover becomes null again and an unknown source name becomes NETEASE, so most entries
     * come back the same as the tracks they were made from.
     */
    private fun Entry.toTrack(): MusicTrack = MusicTrack(
        source = runCatching { com.calnenor.toolbox.net.MusicSource.valueOf(source) }.getOrDefault(com.calnenor.toolbox.net.MusicSource.NETEASE),
        id = id, title = title, artist = artist, album = album,
        durationSec = durationSec, cover = cover.ifBlank { null },
    )
}
