/*
 * Wraps several public web services in suspend calls that build a request URL or body, pass it to
 * Api and flatten the JSON or text reply into a small data class or string for the UI. The
 * functions share no mutable state and can be called in any order. Missing JSON fields turn into
 * placeholder strings such as a dash or an empty string rather than exceptions.
 */
package com.calnenor.toolbox.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 各数据接口的调用封装（内部走 Api）。
 * 返回的 data class 让 UI 直接渲染。
 */
object Sources {

    // ---- 1) IP 与地理位置 (ip.sb) ----
    // 手动输入空 -> 查公网IP；输入则查该 IP 的国家/城市/运营商/ASN。
    data class IpInfo(val ip: String, val country: String, val city: String, val isp: String, val asn: String)

    suspend fun ipLookup(manual: String?): IpInfo {
        val url = if (manual.isNullOrBlank()) "https://api-ipv4.ip.sb/ip"
                  else "https://api-ipv4.ip.sb/geoip/$manual"
        /**
         * A null or blank input asks the service for the caller's own public IP as plain text, so
         * the other fields are dashes. Any other input goes to the geoip JSON endpoint.
         */
        if (manual.isNullOrBlank()) {
            val txt = Api.get(url).trim()
            return IpInfo(ip = txt, country = "—", city = "—", isp = "—", asn = "—")
        }
        val j = Api.getJson(url)
        /**
         * The asn field prefers asn_organization, then asn, then "-". For example, an empty
         * organization with asn 4134 yields "4134".
         */
        return IpInfo(
            ip = manual,
            country = str(j, "country")?.ifBlank { "-" } ?: "-",
            city = str(j, "city")?.ifBlank { "-" } ?: "-",
            isp = str(j, "isp")?.ifBlank { "-" } ?: "-",
            asn = (str(j, "asn_organization") ?: "").ifBlank { (str(j, "asn") ?: "").ifBlank { "-" } },
        )
    }

    // ---- 2) 天气 (Open-Meteo) ----
    data class Weather(val place: String, val temp: String, val feels: String, val humidity: String, val wind: String, val code: String, val updatedAt: String)

    suspend fun weather(lat: Double, lon: Double): Weather {
        /**
         * The timezone is fixed in the query, so the times returned follow that zone whatever the
         * coordinates are.
         */
        val j = Api.getJson(
            "https://api.open-meteo.com/v1/forecast?" +
            "latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m" +
            "&timezone=Asia%2FShanghai"
        )
        /**
         * A reply without a current object becomes an empty object, so every weather field falls
         * back to an empty string.
         */
        val cur = j["current"]?.jsonObject ?: JsonObject(emptyMap())
        return Weather(
            place = "%.2f, %.2f".format(lat, lon),
            temp = str(cur, "temperature_2m") ?: "",
            feels = str(cur, "apparent_temperature") ?: "",
            humidity = str(cur, "relative_humidity_2m") ?: "",
            wind = str(cur, "wind_speed_10m") ?: "",
            code = str(cur, "weather_code") ?: "",
            updatedAt = str(j, "current_time") ?: ""
        )
    }

    /** WMO 天气代码 → 中文。 */
    fun weatherCodeLabel(code: String): String = when (code.toIntOrNull() ?: -1) {
        // A non-numeric code becomes -1 and falls to the else branch. For example, "abc" gives
        // "未知（代码 abc）", and "2" matches 1..2.
        0 -> "晴"; in 1..2 -> "局部多云"; 3 -> "阴"
        45, 48 -> "雾"; in 51..57 -> "毛毛雨"; in 61..67 -> "雨"
        in 71..77 -> "雪"; in 80..82 -> "阵雨"; in 85..86 -> "阵雪"
        in 95..99 -> "雷暴"; else -> "未知（代码 $code）"
    }

    // ---- 4) 实时外汇汇率 ----
    data class Rate(val base: String, val quote: String, val rate: String, val date: String)

    suspend fun rate(base: String, quote: String): Rate {
        val j = Api.getJson("https://api.frankfurter.app/latest?from=$base&to=$quote")
        /**
         * The rates object is keyed by the uppercased quote, so "usd" looks up "USD". A missing
         * entry gives a dash.
         */
        val r = j["rates"]?.jsonObject?.get(quote.uppercase())?.jsonPrimitive?.contentOrNull ?: "—"
        return Rate(base.uppercase(), quote.uppercase(), r, str(j, "date") ?: "")
    }

    // ---- 5) 节假日与工作日 (timor.tech) ----
    data class Holiday(val date: String, val name: String, val kind: String, val wage: String, val isOff: Boolean)

    suspend fun holiday(date: String): Holiday {
        val j = Api.getJson("https://timor.tech/api/holiday/info/$date")
        val type = j["type"]?.jsonObject
        val wage = j["holiday"]?.jsonObject?.let { str(it, "wage") } ?: "—"
        val name = type?.let { str(it, "name") }.orEmpty().ifBlank { "非节日" }
        /**
         * Only type codes 0 to 3 get labels. A missing or non-numeric type gives a dash.
         */
        val kind = when (type?.let { str(it, "type") }?.toIntOrNull()) {
            0 -> "工作日"; 1 -> "周末"; 2 -> "法定节假日"; 3 -> "调休上班"; else -> "—"
        }
        /**
         * This is true only when holiday.holiday is the string "true". If there is no holiday
         * object, it is false.
         */
        val isOff = j["holiday"]?.jsonObject?.let { str(it, "holiday") } == "true"
        /**
         * A wage of "3" becomes "3倍工资". The dash placeholder is passed through unchanged.
         */
        return Holiday(date, name, kind, if (wage == "—") "—" else "${wage}倍工资", isOff)
    }

    // ---- 6) 自动语言翻译 (MyMemory，免Key) ----
    suspend fun translate(text: String, from: String = "zh", to: String = "en"): String {
        // Only the text is URL-encoded in UTF-8. The from and to codes are joined into langpair as
        // given, with "|" between them.
        val t = java.net.URLEncoder.encode(text, "UTF-8")
        val j = Api.getJson("https://api.mymemory.translated.net/get?q=$t&langpair=$from|$to")
        // A missing or blank translation is replaced by a fixed message, so the result is never
        // empty.
        return j["responseData"]?.jsonObject?.let { str(it, "translatedText") }.orEmpty().ifBlank { "没有返回译文" }
    }

    // ---- 7) 二维码生成 (qrserver) ----
    // 返回二维码图片直链。
    fun qrPngUrl(text: String, size: Int = 300): String {
        // The single size value sets both width and height. For example, 300 gives "300x300".
        val enc = java.net.URLEncoder.encode(text, "UTF-8")
        return "https://api.qrserver.com/v1/create-qr-code/?size=${size}x${size}&margin=8&data=$enc"
    }
    /**
     * This defaults to 600, which is larger than the 300 that qrPngUrl defaults to.
     */
    suspend fun qrPngBytes(text: String, size: Int = 600): ByteArray =
        Api.getBytes(qrPngUrl(text, size))

    // ---- 8) 航班与旅行问答 (traveldealz) ----
    // POST 需 X-API-Key + Origin/Referer 头。
    suspend fun flightChat(message: String, sessionId: String, onChunk: (String) -> Unit): String {
        // The history is always empty, so each request carries only the current message. The
        // sessionId is placed between quotes without escaping.
        val body = """{"message":${Api.quote(message)},"sessionId":"$sessionId","conversationHistory":[]}"""
        // Streamed pieces of the reply go to onChunk. The function returns whatever postSse
        // returns.
        return Api.postSse(
            url = "https://www.traveldealz.ai/api/stream/flight-chat",
            body = body,
            headers = mapOf(
                "X-API-Key" to TRAVELDEALZ_KEY,
                "Origin" to "https://www.traveldealz.ai",
                "Referer" to "https://www.traveldealz.ai/",
            ),
            onChunk = onChunk
        )
    }
    private const val TRAVELDEALZ_KEY = "YOUR_TRAVELDEALZ_API_KEY"

    // ---- 9) AI 问答 (Pollinations OpenAI 兼容 - 免登录) ----
    suspend fun askAi(prompt: String, model: String = "openai-fast"): String =
        Api.postChat("https://text.pollinations.ai/chat/completions", model, prompt)

    /**
     * Shuffling the 26 lowercase letters and taking 12 gives 12 distinct letters with no repeats.
     */
    fun randomSessionId(): String = ('a'..'z').toList().shuffled().take(12).joinToString("")
}
