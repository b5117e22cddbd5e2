package com.calnenor.toolbox.ui

/** 执行结果 */
data class Outcome<T>(val value: T, val detail: String, val uri: String? = null)
