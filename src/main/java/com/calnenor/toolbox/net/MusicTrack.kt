/*
 * An immutable track record; localUri defaults to null when it is not given.
 */
package com.calnenor.toolbox.net

data class MusicTrack(val source: MusicSource, val id: String, val title: String, val artist: String, val album: String, val durationSec: Int, val cover: String?, val localUri: String? = null)
