package com.calnenor.toolbox.net

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// 按路径逐层取 JSON 字段，取到的不是基本类型或路径不存在时返回 null
fun JsonObject.str(vararg path: String): String? {
    // Walks the keys in order and returns null as soon as a level is not an object or lacks the
    // key.
    var cur: JsonElement = this
    for (k in path) cur = (cur as? JsonObject)?.get(k) ?: return null
    // jsonPrimitive throws on objects and arrays, which runCatching turns into null, and a JSON
    // null also gives null.
    return runCatching { cur.jsonPrimitive.contentOrNull }.getOrNull()
}
