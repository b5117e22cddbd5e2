/*
 * Builds the video tool entries for the toolbox: a title-card tool and a network tool that
 * inspects a public share link. The link tool follows HTTP redirects one hop at a time and records
 * each status and URL. It reads the body of the first non-redirect response and pulls the page
 * title, an og:video meta value and up to five quoted media URLs out of it with regexes, then
 * formats everything as a text report. fileCard and Picked let panels pick a media file and show
 * its duration, resolution and size.
 */
package com.calnenor.toolbox.tools.video

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.net.Api
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.netTool
import com.calnenor.toolbox.ui.rememberMediaPicker
import java.net.HttpURLConnection
import java.net.URL

/** Video tools part 3: title cards and public link lookup. */
object VideoTools3 {

    /**
     * Prefixes the id with "video." and fixes the category to VIDEO and the tier to MEDIA, so
     * callers pass only the short id.
     */
    private fun tool(id: String, title: String, summary: String, keywords: List<String>,
                     content: @Composable () -> Unit) = ToolDescriptor(
        id = "video.$id", title = title, summary = summary,
        category = Category.VIDEO, tier = Tier.MEDIA, keywords = keywords, content = content)

    val list: List<ToolDescriptor> = listOf(
        // =========================================================================
        // 转场与片头片尾 —— 给视频前后各接一张图卡
        // =========================================================================
        tool("titlecards", "转场与片头片尾",
            "给视频前后各接一张图卡，硬切换，不叠化",
            listOf("pianjianpianwei", "片头", "片尾", "标题", "转场")) { TitleCardsPanel() },

        // =========================================================================
        // 公开链接解析 —— 重定向跳转 + og:video + 页面里写着的直链地址
        // =========================================================================
        netTool(Category.VIDEO, "video.unescape", "公开链接解析",
            "看一条分享链接跳到哪、页面标题和公开的媒体地址是什么",
            listOf("jiexi", "链接", "分享", "直链", "url"),
            FieldSpec.Area("链接", "https://"), button = "解析") { inputs ->
            val url = inputs.raw("链接").trim()
            require(url.startsWith("http")) { "贴一条完整链接，http 或 https 开头" }
            val hops = ArrayList<String>()
            var current = url
            var body = ""
            var stop = false
            // Follow redirects by hand (at most 6 hops) so every hop can be listed.
            repeat(6) {
                // repeat cannot break, so once a body has been read this flag turns the remaining
                // iterations into no-ops.
                if (stop) return@repeat
                val c = Api.connect(current)
                // Automatic redirects are off so each 3xx response reaches this code and can be
                // recorded as its own hop.
                c.instanceFollowRedirects = false
                c.connectTimeout = 8000
                c.readTimeout = 8000
                c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36")
                // A failed request is recorded as code 0, which falls outside 300..399, so the
                // loop goes on to read the body and then stops.
                val code = runCatching { c.responseCode }.getOrDefault(0)
                var loc = runCatching { c.getHeaderField("Location") }.getOrNull()
                hops.add("$code\u3000${c.url}")
                if (code in 300..399 && !loc.isNullOrBlank()) {
                    if (!loc.startsWith("http")) loc = URL(c.url, loc).toString()
                    current = loc
                    runCatching { c.disconnect() }
                    return@repeat
                }
                // The body is decoded as UTF-8 whatever charset the server declares, and a read
                // error leaves it empty. If all six responses redirect, the body is never read and
                // current names a URL that was never requested.
                body = runCatching { c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } }.getOrDefault("")
                runCatching { c.disconnect() }
                stop = true
            }
            // Takes the first <title>, collapses runs of whitespace to single spaces and keeps at
            // most 80 characters.
            val title = Regex("(?is)<title[^>]*>(.*?)</title>").find(body)?.groupValues?.get(1)
                ?.replace(Regex("\\s+"), " ")?.trim()?.take(80)
            // Matches og:video with content written before property, then tries the opposite
            // attribute order.
            val ogVideo = Regex("(?is)<meta[^>]+content=[\"']([^\"']+)[\"'][^>]*property=[\"']og:video[\"']").find(body)?.groupValues?.get(1)
                ?: Regex("(?is)<meta[^>]+property=[\"']og:video[\"'][^>]*content=[\"']([^\"']+)[\"']").find(body)?.groupValues?.get(1)
            // Finds quoted absolute URLs ending in a listed extension, whose path has at least six
            // characters. It then removes duplicates and keeps the first five.
            val direct = Regex("(?is)[\"'](https?://[^\"'\\s]{6,}?\\.(?:mp4|m3u8|mpd|mov|flv))[\"']").findAll(body)
                .map { it.groupValues[1] }.distinct().take(5).toList()
            buildString {
                appendLine("跳转\u3000${hops.size} 跳")
                hops.forEach { appendLine("\u3000$it") }
                appendLine("落到\u3000$current")
                if (title != null) appendLine("标题\u3000$title")
                if (ogVideo != null) appendLine("og:video\u3000$ogVideo")
                if (direct.isEmpty()) {
                    append("页面上没有公开写着的 .mp4/.m3u8 地址。")
                    append("\n需要登录、带 DRM 或走防盗链签名的资源，这里不解析也不绕过。")
                } else {
                    appendLine("页面里公开写的媒体地址：")
                    direct.forEach { appendLine("\u3000$it") }
                    append("这些是源码里本来就写得清清楚楚的公开地址，不保证能直接下载（很多站会再看 Referer 和签名）。")
                }
            }
        },
    )

    @Composable
    internal fun fileCard(p: Picked, glyph: String, label: String) {
        // The picker callback writes both fields of Picked, and because they are Compose state,
        // the row recomposes with the file's details.
        val picker = rememberMediaPicker { u, i -> p.uri = u; p.info = i }
        GroupCard {
            val info = p.info
            SettingRow(title = info?.displayName ?: label,
                subtitle = if (info == null) "从相册或文件管理器里挑一个"
                else "${TimeFormat.clock(info.durationMs)} · ${info.resolution} · ${TimeFormat.bytes(info.sizeBytes)}",
                icon = glyph, tint = AppleColors.accent(Category.VIDEO, tokens().dark), onClick = picker)
        }
    }

    /**
     * Each field is separate Compose state, so readers recompose when either uri or info changes.
     */
    internal class Picked {
        var uri by mutableStateOf<Uri?>(null)
        var info by mutableStateOf<MediaInfo?>(null)
    }
}
