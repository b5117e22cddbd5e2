/*
 * Downloads an update package into an apk folder under the cache directory, checks it, and hands
 * it to the system installer through a FileProvider content URI. download follows redirects
 * itself, streams into a .part file, checks the first two bytes and the declared length, then
 * moves the result to calnenor-<version>.apk. Each stage is published on one shared state flow, so
 * a UI can watch progress, readiness and errors. cachedFile lets a repeat call skip the network.
 * launchInstall needs canInstall to be true, otherwise the caller sends the user to
 * openInstallPermissionSettings. clean deletes cached files afterwards.
 */
package com.calnenor.toolbox.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.calnenor.toolbox.net.Api
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 包内更新的「下载 → 校验 → 安装」底座。
 *
 *   · 下载到 cacheDir/apk/ ，原子落盘（.part → rename，中断不留半截 .apk）
 *   · 校验：zip 魔数（PK）—— 挡掉「装一个 HTML 错误页当安卓包」
 *   · 安装：未知来源权限态机 + FileProvider + ACTION_VIEW（走系统安装器，用户确认）
 *   · 清理旧版（可保留指定版本）
 */
object ApkInstaller {

    /**
     * getUriForFile resolves the file against the provider registered under this authority; if
     * that fails, launchInstall returns Failed.
     */
    private const val AUTHORITY = "com.calnenor.toolbox.fileprovider"
    /**
     * Up to five hops are followed; a sixth 3xx response ends the loop and is then rejected by the
     * 2xx check.
     */
    private const val MAX_REDIRECT = 5

    /**
     * One flow is shared by every call, so the latest write from any download is what observers
     * see.
     */
    private val _state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val state: StateFlow<DownloadState> = _state.asStateFlow()

    /**
     * Recreated on each call, so no caller ever sees a missing folder.
     */
    private fun dir(context: Context) = File(context.cacheDir, "apk").apply { if (!exists()) mkdirs() }

    /** 已下载的 apk（文件名匹配 version 且体积超过 1MB） */
    fun cachedFile(context: Context, version: String): File? =
        dir(context).listFiles()?.firstOrNull { it.name == "calnenor-$version.apk" && it.length() > 1_000_000 }

    /**
     * 下载 url 到本地。已缓存直接返回。完成后 _state = Ready；失败 _state = Failed。
     * 网络/落盘/校验错误会重新抛出（同时写进 _state.Failed 供 UI 展示）
     */
    suspend fun download(context: Context, url: String, version: String): File =
        withContext(Dispatchers.IO) {
            // A cache hit is reported as Ready without opening any connection.
            cachedFile(context, version)?.let { hit ->
                _state.value = DownloadState.Ready(hit, hit.length())
                return@withContext hit
            }
            val target = File(dir(context), "calnenor-$version.apk")
            val part = File(dir(context), "calnenor-$version.apk.part")
            // A file with the target name that failed cachedFile's size test is removed so the
            // finished download can take its place.
            runCatching { if (target.exists()) target.delete() }

            var conn: HttpURLConnection? = null
            try {
                // 手动跟重定向（统一设 UA/超时）
                var current = url
                var hops = 0
                while (true) {
                    conn = Api.connect(current).apply {
                        requestMethod = "GET"
                        // Redirects are off so every hop goes through this loop and gets the same
                        // headers and timeouts.
                        instanceFollowRedirects = false
                        connectTimeout = 10_000
                        readTimeout = 20_000
                        setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"
                        )
                        setRequestProperty("Accept", "application/vnd.android.package-archive, */*")
                    }
                    val code = conn.responseCode
                    // Any non-3xx code ends the loop, and so does reaching the hop limit.
                    if (code !in 300..399 || hops >= MAX_REDIRECT) break
                    val loc = conn.getHeaderField("Location")
                    conn.runCatching { disconnect() }
                    if (loc.isNullOrBlank()) break
                    current = if (loc.startsWith("http")) loc else java.net.URL(java.net.URL(current), loc).toString()
                    hops++
                }
                val code = conn!!.responseCode
                if (code !in 200..299) throw IllegalStateException("下载被拒（HTTP $code）")

                // An unknown length (-1) becomes 0, which makes the UI total 0 and skips the later
                // length check.
                val total = conn!!.contentLengthLong.coerceAtLeast(0L)
                _state.value = DownloadState.Running(0L, total)

                conn!!.inputStream.use { input ->
                    RandomAccessFile(part, "rw").use { raf ->
                        raf.setLength(0)
                        // Progress is published after every chunk of up to 64 KiB.
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream, which ends the copy.
                            if (n <= 0) break
                            raf.write(buf, 0, n)
                            done += n
                            _state.value = DownloadState.Running(done, total)
                        }
                    }
                }

                // zip 魔数校验（PK）——挡「HTML 错误页冒充安装包」
                FileInputStream(part).use { fis ->
                    val b0 = fis.read(); val b1 = fis.read()
                    if (b0 != 0x50 || b1 != 0x4B) {
                        part.delete()
                        throw IllegalStateException("下回来的不是安装包")
                    }
                }
                // 体积兜底：声明长度 > 0 且与实际不符 → 视为截断
                if (total > 0 && part.length() != total) {
                    part.delete()
                    throw IllegalStateException("文件不完整（${part.length()} / $total 字节）")
                }

                // renameTo can fail, for example across filesystems; the fallback copies the bytes
                // and then removes the .part file.
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                _state.value = DownloadState.Ready(target, target.length())
                return@withContext target
            } catch (e: Exception) {
                // The .part file is removed so the next attempt starts empty. The state is set
                // before rethrowing, so both the UI and the caller see the error.
                runCatching { part.delete() }
                _state.value = DownloadState.Failed(e.message ?: "下载失败", "检查网络后重试")
                throw e
            } finally {
                // Runs on success and failure, closing whichever connection was opened last.
                conn?.runCatching { disconnect() }
            }
        }

    // ── 安装 ───────────────────────────────────────────────────────────────

    fun canInstall(context: Context): Boolean =
        runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    /** 打开系统「允许安装此来源应用」授权页，依次尝试，成功拉起任一即返回 true */
    fun openInstallPermissionSettings(context: Context): Boolean {
        // Tried in order: this package's own page, then the general security page, then the page
        // without a package.
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
        )
        for (i in intents) {
            runCatching {
                // NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // Returns from the whole function on the first launch that succeeds; a failed
                // start is caught and the next intent is tried.
                return true
            }
        }
        return false
    }

    /**
     * 拉起系统安装器装 [file]。
     * @return NeedPermission = 没装权限（调用方引导去授权）；Launched = 已弹安装确认；Failed = FileProvider/系统拒绝
     */
    fun launchInstall(context: Context, file: File): InstallLaunch {
        // The permission is checked before any URI is built.
        if (!canInstall(context)) return InstallLaunch.NeedPermission
        return try {
            val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which it could not read
                // otherwise.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
            context.startActivity(intent)
            InstallLaunch.Launched
        } catch (e: Throwable) {
            // Catches Throwable, so getUriForFile and startActivity errors both end here.
            InstallLaunch.Failed
        }
    }

    /** 清掉缓存里除 [keepVersion] 外的所有安装包；返回释放字节数 */
    fun clean(context: Context, keepVersion: String? = null): Long {
        var freed = 0L
        dir(context).listFiles()?.forEach { f ->
            if (keepVersion != null && f.name == "calnenor-$keepVersion.apk") return@forEach
            freed += f.length()
            runCatching { f.delete() }
        }
        return freed
    }
}
