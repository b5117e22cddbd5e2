/*
 * An immutable value holding a stream URL, its request headers, an optional lyric and stream
 * metadata.
 */
package com.calnenor.toolbox.net

data class MusicStream(val url: String, val headers: Map<String, String>, val lyric: String?, val channel: String, val preview: Boolean, val bytes: Long)
