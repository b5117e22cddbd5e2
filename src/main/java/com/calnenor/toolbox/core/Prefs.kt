/*
 * Prefs keeps favorites, recents, appearance and update settings in one DataStore of preferences
 * and exposes them as a single UserState flow. Each setter runs its own edit transaction, and
 * every collector of state sees the new value after that edit. Favorites and recents are held as
 * one SEP-joined string each and split back into lists on read. The putString helpers write into
 * the same store under a "tool." prefix, which is how the three music keys in Keys end up feeding
 * UserState.
 */
package com.calnenor.toolbox.core

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persistence for *user state* (favorites, recents, settings). Backed by Jetpack DataStore (Preferences).
 *
 * Lists are stored as one separator-joined string.
 */
class Prefs(private val context: Context) {

    /**
     * An IOException on read yields empty preferences, so every field falls back to its default;
     * other exceptions propagate. Enums are stored by ordinal, and getOrElse maps an out-of-range
     * number to a fixed entry; for example, a stored dark mode of 99 reads as SYSTEM. The music
     * values are strings, so only "true" in any letter case reads as true.
     */
    val state: Flow<UserState> = context.dataStore.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { p ->
            UserState(
                p[Keys.FAVORITES].toIdList().toSet(),
                p[Keys.RECENTS].toIdList(),
                DarkMode.entries.getOrElse(p[Keys.DARK] ?: 0) { DarkMode.SYSTEM },
                GlassQuality.entries.getOrElse(p[Keys.GLASS] ?: defaultGlass().ordinal) { defaultGlass() },
                p[Keys.HAPTICS] ?: true,
                p[Keys.AUTO_UPDATE] ?: true,
                p[Keys.LAST_UPDATE_CHECK] ?: 0L,
                p[Keys.DISMISSED_TAG] ?: "",
                StartTab.entries.getOrElse(p[Keys.START_TAB] ?: 1) { StartTab.TOOLBOX },
                SaveTo.entries.getOrElse(p[Keys.SAVE_TO] ?: 0) { SaveTo.MUSIC },
                UiStyle.entries.getOrElse(p[Keys.STYLE] ?: 0) { UiStyle.NATIVE },
                p[Keys.SAVE_TREE] ?: "",
                p[Keys.MUSIC_PINNED]?.toBoolean() ?: false,
                p[Keys.MUSIC_LYRIC_BAR]?.toBoolean() ?: true,
                p[Keys.MUSIC_MODE] ?: "",
            )
        }

    /** One-shot snapshot of the current user state. */
    suspend fun snapshot(): UserState = state.first()

    /**
     * Removes the id if it is present, otherwise adds it. DataStore runs edit as one
     * read-modify-write, so two toggles in a row do not overwrite each other. An id containing SEP
     * would read back as several ids.
     */
    suspend fun toggleFavorite(id: String) = context.dataStore.edit { p ->
        val cur = p[Keys.FAVORITES].toIdList().toMutableSet()
        if (!cur.remove(id)) cur.add(id)
        p[Keys.FAVORITES] = cur.joinToString(SEP)
    }

    /** Move [id] to the front of the recents list, capped, de-duplicated. */
    suspend fun pushRecent(id: String) = context.dataStore.edit { p ->
        val cur = p[Keys.RECENTS].toIdList().toMutableList()
        // Removing first keeps each id at most once; pushing b onto [a, b, c] gives [b, a, c].
        cur.remove(id)
        cur.add(0, id)
        // Past MAX_RECENT entries, the oldest ones at the tail are dropped.
        p[Keys.RECENTS] = cur.take(MAX_RECENT).joinToString(SEP)
    }

    /**
     * Stores the ordinal, so reordering DarkMode entries changes what saved values mean; the other
     * enum setters work the same way.
     */
    suspend fun setDarkMode(mode: DarkMode) =
        context.dataStore.edit { it[Keys.DARK] = mode.ordinal }

    suspend fun setGlass(quality: GlassQuality) =
        context.dataStore.edit { it[Keys.GLASS] = quality.ordinal }

    suspend fun setStartTab(tab: StartTab) =
        context.dataStore.edit { it[Keys.START_TAB] = tab.ordinal }

    suspend fun setSaveTo(where: SaveTo) =
        context.dataStore.edit { it[Keys.SAVE_TO] = where.ordinal }

    suspend fun setSaveTree(uri: String) =
        context.dataStore.edit { it[Keys.SAVE_TREE] = uri }

    suspend fun setStyle(style: UiStyle) =
        context.dataStore.edit { it[Keys.STYLE] = style.ordinal }

    suspend fun setHaptics(on: Boolean) =
        context.dataStore.edit { it[Keys.HAPTICS] = on }

    suspend fun setAutoUpdate(on: Boolean) =
        context.dataStore.edit { it[Keys.AUTO_UPDATE] = on }

    /**
     * Records wall-clock milliseconds, which state reports as lastUpdateCheck, with 0 meaning
     * never.
     */
    suspend fun markUpdateChecked() =
        context.dataStore.edit { it[Keys.LAST_UPDATE_CHECK] = System.currentTimeMillis() }

    suspend fun dismissTag(tag: String) =
        context.dataStore.edit { it[Keys.DISMISSED_TAG] = tag }

    /** Erase every preference in the store. */
    suspend fun clearAll() = context.dataStore.edit { it.clear() }

    /** Blind, app-global string store for ad-hoc tool settings. Not user state — never mixed into [UserState]. */
    suspend fun putString(key: String, value: String) =
        context.dataStore.edit { it[stringPreferencesKey("tool.$key")] = value }

    /**
     * Uses the same IOException fallback as state, so a failed read returns default rather than
     * throwing.
     */
    suspend fun readString(key: String, default: String = ""): String =
        context.dataStore.data
            .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
            .first()[stringPreferencesKey("tool.$key")] ?: default

    suspend fun removeString(key: String) =
        context.dataStore.edit { it.remove(stringPreferencesKey("tool.$key")) }

    /**
     * A null or empty string gives an empty list, because blank pieces from split are filtered
     * out.
     */
    private fun String?.toIdList(): List<String> =
        this?.split(SEP)?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * These names are the keys on disk, so renaming one orphans its stored value.
     */
    private object Keys {
        val FAVORITES = stringPreferencesKey("favorites")
        val RECENTS = stringPreferencesKey("recents")
        val DARK = intPreferencesKey("dark_mode")
        val GLASS = intPreferencesKey("glass")
        val HAPTICS = booleanPreferencesKey("haptics")
        val AUTO_UPDATE = booleanPreferencesKey("auto_update")
        val LAST_UPDATE_CHECK = longPreferencesKey("last_update_check")
        val DISMISSED_TAG = stringPreferencesKey("dismissed_tag")
        val START_TAB = intPreferencesKey("start_tab")
        val SAVE_TO = intPreferencesKey("save_to")
        val STYLE = intPreferencesKey("ui_style")
        val SAVE_TREE = stringPreferencesKey("save_tree")
        // MusicPlayer 经 putString 存的几项（带 tool. 前缀）
        val MUSIC_PINNED = stringPreferencesKey("tool.music.pinnedPanel")
        val MUSIC_LYRIC_BAR = stringPreferencesKey("tool.music.lyricBar")
        val MUSIC_MODE = stringPreferencesKey("tool.music.mode")
    }

    private companion object {
        const val MAX_RECENT = 12
        /**
         * The separator is a single control character, and no stored id may contain it.
         */
        const val SEP = "\u0001"
    }
}
