/*
 * Copies a finished temporary file from the cache into shared storage, in one of three ways: on
 * Android 10 and later through a MediaStore insert into a public folder with a fixed subfolder,
 * below that into the app's own external files folder served through the FileProvider, or into a
 * folder the user picked through SAF. Callers first write to a file from tempFile, then call save
 * or saveToTree, and later reclaim space with cleanTemp, which tempSize reports on. treeUsable
 * checks a stored SAF folder before it is reused, and shareFile hands a file to the system chooser
 * with a read grant. All temporary files live in one export folder under cacheDir.
 */
package com.calnenor.toolbox.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/** 导出结果的种类，决定存进哪个公共目录。 */
enum class ExportKind { IMAGE, AUDIO, VIDEO, FILE }

/**
 * 导出：处理结果先写进缓存目录里的临时文件，再经 MediaStore 复制到
 * Pictures / Music / Movies / Download 下的「糯叽工具箱」，不申请存储权限。
 */
object Exporter {

    /**
     * Subfolder name used both in RELATIVE_PATH on newer systems and under the external files
     * folder on older ones.
     */
    private const val FOLDER = "糯叽工具箱"
    /**
     * Must equal the authority the FileProvider is registered under; both the pre-Android 10
     * branch of save and shareFile build their uris with it.
     */
    private const val AUTHORITY = "com.calnenor.toolbox.fileprovider"

    /**
     * mkdirs runs on every call so the folder exists again even after the system or cleanTemp
     * emptied the cache.
     */
    private fun tempDir(context: Context): File = File(context.cacheDir, "export").apply { mkdirs() }

    /** 缓存目录里的临时文件；名字里的 / 换成 _，免得变成子目录。 */
    fun tempFile(context: Context, name: String): File = File(tempDir(context), name.replace('/', '_'))

    /**
     * 把 [file] 以 [displayName] 存进 [kind] 对应的公共目录，返回新条目的 content uri。
     * 临时文件原样留着，由调用方或 [cleanTemp] 收拾。
     */
    fun save(context: Context, file: File, displayName: String, mime: String, kind: ExportKind): Uri {
        val dir = when (kind) {
            ExportKind.IMAGE -> Environment.DIRECTORY_PICTURES
            ExportKind.AUDIO -> Environment.DIRECTORY_MUSIC
            ExportKind.VIDEO -> Environment.DIRECTORY_MOVIES
            ExportKind.FILE -> Environment.DIRECTORY_DOWNLOADS
        }
        // Before Android 10 a public folder needs the storage permission, which the app does not
        // ask for; the copy goes to the app's own external folder and is handed out through the
        // FileProvider instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // getExternalFilesDir gives null when external storage is unavailable, and the copy
            // then lands under the cache export folder; overwrite replaces an earlier export with
            // the same display name.
            val out = File(File(context.getExternalFilesDir(dir) ?: tempDir(context), FOLDER).apply { mkdirs() }, displayName)
            file.copyTo(out, overwrite = true)
            return FileProvider.getUriForFile(context, AUTHORITY, out)
        }
        val collection = when (kind) {
            ExportKind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ExportKind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            ExportKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ExportKind.FILE -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            // MediaStore refuses a type the system knows no extension for (audio/wav is audio/x-wav
            // there); the display name's extension then gives the type.
            val known = MimeTypeMap.getSingleton().run { mime.takeIf { hasMimeType(it) } ?: getMimeTypeFromExtension(displayName.substringAfterLast('.')) }
            // The type stored is the caller's MIME when the system knows it, else the one derived
            // from the display name's extension, and the caller's MIME again when neither is
            // known.
            put(MediaStore.MediaColumns.MIME_TYPE, known ?: mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/$FOLDER")
            // Pending hides the entry from other apps until the copy is complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null uri from insert becomes an IllegalStateException carrying the message shown, so
        // callers get an exception rather than a null.
        val uri = resolver.insert(collection, values) ?: error("系统没让新建文件")
        try {
            // use closes the output stream before IS_PENDING is cleared, so the content is
            // complete when the entry becomes visible.
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: error("写不进去")
            // Clearing IS_PENDING is what publishes the entry; it is reached only after the whole
            // file was copied without an exception.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Throwable) {
            // A half-written entry is removed so no broken file shows up in the gallery.
            runCatching { resolver.delete(uri, null, null) }
            // Rethrowing keeps the caller's original error; the delete is wrapped so a failed
            // cleanup cannot replace that exception.
            throw e
        }
        return uri
    }

    /** 存进用户用 SAF 挑的文件夹 [tree]，返回新文件的 document uri。 */
    fun saveToTree(context: Context, file: File, displayName: String, mime: String, tree: Uri): Uri {
        val resolver = context.contentResolver
        // The tree uri names the chosen folder; it has to become a document uri for that folder
        // before createDocument accepts it as the parent.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        // The returned document uri is the one to write to and hand back, since the provider
        // decides the final name and location.
        val doc = DocumentsContract.createDocument(resolver, parent, mime, displayName)
            ?: error("这个文件夹里建不了文件")
        resolver.openOutputStream(doc)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            ?: error("写不进去")
        return doc
    }

    /** 文件夹 [tree] 还握着写权限、还在、还能新建文件。 */
    fun treeUsable(context: Context, tree: Uri): Boolean {
        val resolver = context.contentResolver
        // Without a persisted write grant the folder cannot be written in a later session, so this
        // fails fast before any query.
        if (resolver.persistedUriPermissions.none { it.uri == tree && it.isWritePermission }) return false
        val dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        // A null cursor (folder gone) or an empty one yields false; otherwise the folder's flags
        // must include FLAG_DIR_SUPPORTS_CREATE.
        return resolver.query(dir, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)?.use { c ->
            c.moveToFirst() && (c.getInt(0) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0
        } ?: false
    }

    /** 临时文件当前占用的字节数。 */
    fun tempSize(context: Context): Long =
        tempDir(context).walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** 删掉全部临时文件，返回删完还剩的字节数（删不掉的那些）。 */
    fun cleanTemp(context: Context): Long {
        // listFiles is null when the folder cannot be read, and then nothing is deleted; the
        // export folder itself stays, only its contents go.
        tempDir(context).listFiles()?.forEach { it.deleteRecursively() }
        return tempSize(context)
    }

    /** 经 FileProvider 把 [file] 交给系统分享面板。 */
    fun shareFile(context: Context, file: File, mime: String) {
        // getUriForFile throws when the file lies outside the paths configured for this provider,
        // so only files under those paths can be shared.
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant travels with the intent so the receiving app can open the content uri
            // without its own storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets a non-activity context start the chooser too.
        context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
