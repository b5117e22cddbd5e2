package com.calnenor.toolbox.music

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.StubServer
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 音乐 tab as a user meets it: search the stand-in server, tap a song, the player starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MusicScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun searchOnTheMusicTabAndPlayASong() {
        StubServer.start()
        rule.onNode(hasText("音乐") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertEquals(Route.Music, Nav.stack.last())
        rule.onNodeWithTag("music-search").performTextInput("晴天")
        rule.onNodeWithTag("music-search").performImeAction()
        val song = hasText("晴天的风", substring = true) and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(15_000) { rule.onAllNodes(song).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(song)[0].performClick()
        rule.waitUntil(15_000) { MusicPlayer.current?.title == "晴天的风" }
    }
}
