/*
 * Fetches the release list as JSON, turns each object into a Release and sorts the results newest
 * first by numeric version. releases keeps the parsed list for one minute unless forced.
 * latestUsable keeps only non-prerelease entries that have an APK link, and returns the top one
 * only when it is strictly newer than the given version, always paired with that filtered list.
 */
package com.calnenor.toolbox.update

import com.calnenor.toolbox.net.Api
import com.calnenor.toolbox.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

object UpdateApi {
    const val OWNER = "example-owner"
    const val REPO = "calnenor-toolbox-release"
    private const val API = "https://gitee.com/api/v5"

    val listUrl = "$API/repos/$OWNER/$REPO/releases?per_page=20"
    val pageUrl = "https://gitee.com/$OWNER/$REPO/releases"

    data class Release(
        val tag: String,
        val version: String,
        val title: String,
        val notes: String,
        val downloadUrl: String?,   // APK asset 直链；发版未挂 APK 为 null
        val pageUrl: String,
        val publishedAt: String,    // yyyy-MM-dd
        val prerelease: Boolean,
    )

    /**
     * Each dot-separated segment keeps only its digits, so "v1.2.3-beta" gives [1, 2, 3]. A
     * segment with no digits, or one too long for Long, becomes 0.
     */
    fun versionParts(v: String): List<Long> = v.trim().removePrefix("v").removePrefix("V")
        .split(".").map { p -> p.filter { it.isDigit() }.toLongOrNull() ?: 0L }

    /** a>b→1 / a<b→-1 / 相等→0（按 semver 逐段 Long 比较） */
    fun compare(a: String, b: String): Int {
        val x = versionParts(a); val y = versionParts(b)
        // Missing trailing segments count as zero, so "1.2" and "1.2.0" compare equal.
        for (i in 0 until maxOf(x.size, y.size)) {
            val xi = x.getOrElse(i) { 0L }; val yi = y.getOrElse(i) { 0L }
            if (xi != yi) return if (xi > yi) 1 else -1
        }
        return 0
    }

    fun parseList(raw: JsonArray): List<Release> = raw
        .mapNotNull { (it as? JsonObject)?.let(::parse) }
        .sortedWith { p, q -> compare(q.version, p.version) }   // 降序：新版本在前

    fun parse(o: JsonObject): Release? {
        // An object without tag_name is dropped from the list.
        val tag = str(o, "tag_name") ?: return null
        val assets = (o["assets"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        // Only the first asset whose name ends in .apk is used, and without one, downloadUrl stays
        // null.
        val apk = assets.firstOrNull { (str(it, "name") ?: "").endsWith(".apk", ignoreCase = true) }
        val dl = apk?.let { str(it, "browser_download_url") ?: str(it, "url") }
        return Release(
            tag = tag,
            version = tag.removePrefix("v").removePrefix("V"),
            title = str(o, "name") ?: tag,
            notes = (str(o, "body") ?: "").trim().replace("\r\n", "\n").replace("\r", "\n"),
            downloadUrl = dl,
            pageUrl = str(o, "html_url") ?: pageUrl,
            publishedAt = (str(o, "created_at") ?: "").substringBefore('T'),
            prerelease = runCatching { o["prerelease"]?.jsonPrimitive?.booleanOrNull }.getOrDefault(false) ?: false,
        )
    }

    private var cache: List<Release>? = null
    private var cacheAt = 0L
    private const val CACHE_MS = 60_000L

    suspend fun releases(force: Boolean = false): List<Release> {
        val hit = cache
        // The cache lives in this object and is shared by every caller. If the fetch or parse
        // throws, cache and cacheAt stay unchanged.
        if (!force && hit != null && System.currentTimeMillis() - cacheAt < CACHE_MS) return hit
        val parsed = parseList(Api.getJsonArray(listUrl, connectMs = 4_000, readMs = 6_000))
        cache = parsed
        cacheAt = System.currentTimeMillis()
        return parsed
    }

    /** 取最新可用版（非预发布 + 带 APK + 版本号严格高于当前）；并返回完整列表 */
    suspend fun latestUsable(current: String, force: Boolean = false): Pair<Release?, List<Release>> {
        val list = releases(force).filter { !it.prerelease && !it.downloadUrl.isNullOrBlank() }
        val newest = list.firstOrNull()
        // The list is sorted newest first, so its first element is the newest usable release. When
        // that release is not above current, null is returned with the list.
        return if (newest != null && compare(newest.version, current) > 0) newest to list else null to list
    }
}
