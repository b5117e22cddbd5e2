/*
 * Checks the rules directly on the registry, the home filter, Prefs and Nav, without composing any
 * screen. Prefs is built straight from the application context, and Nav is driven through its own
 * calls.
 */
package com.calnenor.toolbox

import androidx.test.core.app.ApplicationProvider
import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import com.calnenor.toolbox.ui.homeTools
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the tools tab rests on: registry keys, the Home segments, recents and favourites, and Nav. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {

    @Test fun everyToolHasItsOwnKeyThatFindsIt() {
        val keys = ToolRegistry.all.map { ToolRegistry.keyOf(it) }
        // Equal sizes for the key list and the key set mean that no two tools share a key.
        assertEquals(keys.size, keys.toSet().size)
        ToolRegistry.all.forEach { assertSame(it, ToolRegistry.find(ToolRegistry.keyOf(it))) }
    }

    @Test fun homeSegmentsAndSearch() {
        // The first and last titled tools give two distinct tools when more than one tool has a
        // title.
        val (a, b) = ToolRegistry.all.filter { it.title.isNotBlank() }.let { it.first() to it.last() }
        val ka = ToolRegistry.keyOf(a)
        val kb = ToolRegistry.keyOf(b)
        val state = UserState(favorites = setOf(kb), recents = listOf(kb, ka))
        // Segment 0 lists every tool, 1 only the favourites, and 2 the recents in stored order. A
        // title search ranks the matching tool first.
        assertEquals(ToolRegistry.all, homeTools(0, "", state))
        assertEquals(listOf(b), homeTools(1, "", state))
        assertEquals(listOf(b, a), homeTools(2, "", state))
        assertEquals(a, homeTools(0, a.title, state).first())
        // A query that starts with a NUL character matches no title, so the result is empty.
        assertTrue(homeTools(0, "\u0000no such tool", state).isEmpty())
    }

    @Test fun recentsAreDedupedAndCappedAndFavouritesToggle() = runBlocking {
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        (1..14).forEach { prefs.pushRecent("t$it") }
        prefs.pushRecent("t5")
        val recents = prefs.snapshot().recents
        assertEquals(listOf("t5", "t14", "t13"), recents.take(3))
        assertEquals(12, recents.size)
        prefs.toggleFavorite("x")
        assertEquals(setOf("x"), prefs.snapshot().favorites)
        prefs.toggleFavorite("x")
        assertEquals(emptySet<String>(), prefs.snapshot().favorites)
    }

    @Test fun navKeepsOneStackPerTabAndNeverPopsTheRoot() {
        // Starts on tab 3 at its root, so earlier pushes do not change the expected stack.
        Nav.select(3); Nav.toRoot()
        Nav.push(Route.Mine)
        Nav.select(0)
        Nav.select(3)
        // Leaving tab 3 and coming back keeps its stack.
        assertEquals(listOf(Route.Home, Route.Mine), Nav.stack)
        Nav.select(3)
        // Selecting the tab that is already shown pops it back to its root.
        assertEquals(listOf<Route>(Route.Home), Nav.stack)
        Nav.pop()
        // Popping at the root leaves the root in place.
        assertEquals(listOf<Route>(Route.Home), Nav.stack)
    }
}
