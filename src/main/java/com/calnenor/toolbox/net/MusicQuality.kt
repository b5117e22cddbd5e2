/*
 * Two quality levels, each pairing a display label with a bitrate string.
 */
package com.calnenor.toolbox.net

enum class MusicQuality(val label: String, val br: String) { HIGH("高品质 320", "320"), STANDARD("标准 128", "128") }
