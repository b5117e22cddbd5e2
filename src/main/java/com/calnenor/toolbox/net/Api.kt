/*
 * Sends every HTTP call of the app through one path: resolve may rewrite the URL, connect opens
 * it, and open sends the request and rejects status codes of 400 and above. Each suspend helper
 * switches to the IO dispatcher, reads the whole response or streams it, and disconnects in a
 * finally block. The str helpers pull text fields out of parsed JSON replies for postSse and
 * postChat.
 */
package com.calnenor.toolbox.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 全应用的 HTTP 出口：所有请求都经 [connect] 建连接。
 * 设了系统属性 `calnenor.stub`（如 http://127.0.0.1:8765）时，https://HOST/path 改发到
 * `$calnenor.stub/HOST/path`，由本机 stubs/ 里的替身服务回答；不设就走代码里原本的地址。
 */
object Api {

    /** 按 `calnenor.stub` 改写地址；本机地址（localhost/127.*）原样不动。 */
    fun resolve(url: String): String {
        // Trailing slashes are trimmed so only one slash joins stub and host, and a URL that
        // already starts with the stub is returned as is, so resolving twice changes nothing.
        val stub = System.getProperty("calnenor.stub")?.trimEnd('/')
        if (stub.isNullOrBlank() || url.startsWith(stub)) return url
        val rest = url.substringAfter("://", "")
        // The host is cut at the first slash and then at the first colon, so the port is ignored
        // for the check; any IPv6 literal such as [::1] yields just "[" and is left unchanged.
        val host = rest.substringBefore('/').substringBefore(':')
        if (rest.isEmpty() || host == "localhost" || host.startsWith("127.") || host == "[") return url
        return "$stub/$rest"
    }

    /** 应用里唯一的开连接处：地址先经 [resolve]。 */
    fun connect(url: String): HttpURLConnection = URL(resolve(url)).openConnection() as HttpURLConnection

    /** 建好连接并发出请求；状态码 ≥ 400 抛 IOException（带状态码与响应开头）。 */
    fun open(
        url: String, method: String = "GET", body: String? = null,
        headers: Map<String, String> = emptyMap(), connectMs: Int = 8_000, readMs: Int = 15_000,
    ): HttpURLConnection {
        val c = connect(url)
        c.requestMethod = method
        c.connectTimeout = connectMs
        c.readTimeout = readMs
        // Caller headers are set first, so the default Content-Type below is added only when no
        // header of that name exists in any letter case.
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            if (!headers.keys.any { it.equals("Content-Type", true) }) c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        if (code >= 400) {
            // The error body is read on a best-effort basis; if it is missing or unreadable, the
            // message holds only the status, e.g. "HTTP 404" after trim.
            val err = runCatching { c.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
            c.disconnect()
            throw IOException("HTTP $code ${err.take(80)}".trim())
        }
        // On success the connection is still open, and the caller must read its stream and call
        // disconnect.
        return c
    }

    suspend fun get(url: String, connectMs: Int = 8_000, readMs: Int = 15_000): String = withContext(Dispatchers.IO) {
        val c = open(url, connectMs = connectMs, readMs = readMs)
        try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    suspend fun getJson(url: String): JsonObject = Json.parseToJsonElement(get(url)).jsonObject

    suspend fun getJsonArray(url: String, connectMs: Int = 8_000, readMs: Int = 15_000): JsonArray =
        Json.parseToJsonElement(get(url, connectMs, readMs)).jsonArray

    suspend fun getBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        val c = open(url)
        try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }

    /** 把文本写成带引号、已转义的 JSON 字符串字面量。 */
    fun quote(s: String): String = JsonPrimitive(s).toString()

    /**
     * POST 一段 JSON，按 SSE 读回：每个 `data:` 行是一块（JSON 时取 content/text 字段），
     * 逐块交给 [onChunk]，遇 `[DONE]` 结束；返回拼好的全文。
     */
    suspend fun postSse(url: String, body: String, headers: Map<String, String>, onChunk: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            val c = open(url, "POST", body, headers + ("Accept" to "text/event-stream"), readMs = 60_000)
            val all = StringBuilder()
            try {
                c.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data == "[DONE]") break
                        // Lines that are not data: lines are skipped above, and [DONE] stops
                        // reading early. Data that is not a JSON object is used as raw text. An
                        // object gives its content field, else its text field, and an object with
                        // neither gives an empty piece that is skipped.
                        val o = runCatching { Json.parseToJsonElement(data) as? JsonObject }.getOrNull()
                        val piece = if (o != null) str(o, "content") ?: str(o, "text") ?: "" else data
                        if (piece.isEmpty()) continue
                        all.append(piece)
                        onChunk(piece)
                    }
                }
            } finally { c.disconnect() }
            all.toString()
        }

    /** OpenAI 兼容的 chat/completions：发一句 user 消息，返回 choices[0].message.content。 */
    suspend fun postChat(url: String, model: String, prompt: String): String = withContext(Dispatchers.IO) {
        val body = """{"model":${quote(model)},"messages":[{"role":"user","content":${quote(prompt)}}]}"""
        val c = open(url, "POST", body, readMs = 60_000)
        val txt = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
        val first = Json.parseToJsonElement(txt).jsonObject["choices"]?.jsonArray?.firstOrNull() as? JsonObject
        // A reply without choices, or whose first choice lacks message.content, yields an empty
        // string rather than an error.
        first?.str("message", "content").orEmpty()
    }

    /** 下载到 [file]；[onProgress] 报（已收字节, 总字节，未知为 -1）。 */
    suspend fun download(url: String, file: File, headers: Map<String, String>, onProgress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            val c = open(url, headers = headers, readMs = 30_000)
            try {
                val total = c.contentLengthLong
                var got = 0L
                c.inputStream.use { inp ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            // Progress is reported after every buffer write, so a 1 MiB file read
                            // through the 64 KiB buffer fires it at least 16 times.
                            onProgress(got, total)
                        }
                    }
                }
            } finally { c.disconnect() }
        }
}

/** 取 [o] 的 [key] 字段文本（非基本类型或缺失为 null）。 */
fun str(o: JsonObject, key: String): String? = o.str(key)

// 按路径逐层取 JSON 字段，取到的不是基本类型或路径不存在时返回 null
fun JsonObject.str(vararg path: String): String? {
    var cur: JsonElement = this
    for (k in path) cur = (cur as? JsonObject)?.get(k) ?: return null
    // Example: on {"message":{"content":"hi"}} the path message, content gives "hi"; a JSON null
    // gives null, and an object or array at the end gives null because jsonPrimitive throws.
    return runCatching { cur.jsonPrimitive.contentOrNull }.getOrNull()
}
