package com.calnenor.toolbox.core

import androidx.compose.runtime.Composable

/**
 * A registered tool.
 *
 * `content == null` means the entry is a placeholder without a screen; [implemented]
 * reports whether a screen is present.
 */
public data class ToolDescriptor(
    public val id: String,
    public val title: String,
    public val summary: String,
    public val category: Category,
    public val tier: Tier,
    public val keywords: List<String> = emptyList(),
    public val permissions: List<String> = emptyList(),
    public val networkRequired: Boolean = false,
    public val content: (@Composable () -> Unit)? = null,
) {
    /**
     * Derived on each read rather than stored, so it always agrees with content, including on
     * copies made with copy().
     */
    public val implemented: Boolean get() = content != null

    /**
     * Drops permissions, networkRequired and content, so the result holds no composable and
     * equality ignores the screen.
     */
    public fun meta(): ToolMeta = ToolMeta(id, title, summary, category, tier, keywords, implemented)
}
