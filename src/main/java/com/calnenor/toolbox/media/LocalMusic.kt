package com.calnenor.toolbox.media

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.calnenor.toolbox.net.MusicSource
import com.calnenor.toolbox.net.MusicTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 本地音乐：经 MediaStore 列出手机里的歌，歌词取同名 .lrc。 */
object LocalMusic {

    /** 手机里的全部音乐（按标题排），每首带 content:// 地址。 */
    suspend fun scan(ctx: Context): List<MusicTrack> = withContext(Dispatchers.IO) {
        val base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
        )
        val out = mutableListOf<MusicTrack>()
        ctx.contentResolver.query(base, cols, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                out += MusicTrack(
                    MusicSource.LOCAL, id.toString(), c.getString(1).orEmpty(),
                    c.getString(2)?.takeUnless { it == "<unknown>" }.orEmpty(), c.getString(3).orEmpty(),
                    (c.getLong(4) / 1000).toInt(), null, ContentUris.withAppendedId(base, id).toString(),
                )
            }
        }
        out
    }

    /** 本地这首的歌词：同一文件夹下同名的 .lrc；找不到给 null。 */
    suspend fun lyricOf(ctx: Context, track: MusicTrack): String? = withContext(Dispatchers.IO) {
        val uri = Uri.parse(track.localUri ?: return@withContext null)
        val cr = ctx.contentResolver
        val proj = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        val (name, dir) = runCatching {
            cr.query(uri, proj, null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0).orEmpty() to c.getString(1).orEmpty() else null
            }
        }.getOrNull() ?: return@withContext null
        val lrc = name.substringBeforeLast('.') + ".lrc"
        val files = MediaStore.Files.getContentUri("external")
        runCatching {
            cr.query(files, arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
                arrayOf(lrc, dir), null)?.use { c ->
                if (!c.moveToFirst()) null
                else cr.openInputStream(ContentUris.withAppendedId(files, c.getLong(0)))
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }
            }
        }.getOrNull()
    }
}
