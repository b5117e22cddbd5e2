/*
 * Lists the two UI styles, each with a fixed display label.
 */
package com.calnenor.toolbox.core

public enum class UiStyle(public val label: String) { NATIVE("苹果原生"), CARTOON("圆润卡通") }
