package com.calnenor.toolbox.core

/** Immutable, UI-free projection of a [ToolDescriptor]. */
public data class ToolMeta(
    val id: String,
    val title: String,
    val summary: String,
    val category: Category,
    val tier: Tier,
    val keywords: List<String>,
    val implemented: Boolean,
)
