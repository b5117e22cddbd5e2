package com.calnenor.toolbox

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calnenor.toolbox.core.DarkMode
import com.calnenor.toolbox.core.UiStyle
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.LocalCalnenorTokens
import com.calnenor.toolbox.design.calnenorTokens
import com.calnenor.toolbox.design.glassCapture
import com.calnenor.toolbox.design.rememberGlassBackdrop
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.ui.CalnenorTabBar
import com.calnenor.toolbox.ui.LocalOpenLyrics
import com.calnenor.toolbox.ui.LocalScreen
import com.calnenor.toolbox.ui.MiniPlayer
import com.calnenor.toolbox.ui.MusicScreen
import com.calnenor.toolbox.ui.OnlineScreen
import com.calnenor.toolbox.ui.PinnedPlayerBar
import com.calnenor.toolbox.ui.PlayerScreen
import com.calnenor.toolbox.ui.PlaylistScreen
import com.calnenor.toolbox.ui.ShelfScreen
import com.calnenor.toolbox.ui.CategoryScreen
import com.calnenor.toolbox.ui.ComingSoonScreen
import com.calnenor.toolbox.ui.DesktopScreen
import com.calnenor.toolbox.ui.HomeScreen
import com.calnenor.toolbox.ui.LocalGlass
import com.calnenor.toolbox.ui.LocalPrefs
import com.calnenor.toolbox.ui.MineScreen
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.NoticeCard
import com.calnenor.toolbox.ui.QueueScreen
import com.calnenor.toolbox.ui.Route
import com.calnenor.toolbox.ui.ToolScreen
import com.calnenor.toolbox.ui.UpdateNotice
import com.calnenor.toolbox.ui.UpdateScreen
import kotlinx.coroutines.Dispatchers

/**
 * 整个界面的根：主题与各个 CompositionLocal、按启动页设定播种导航、画当前 tab 栈顶的页面，
 * 底部叠上提示卡和玻璃底栏；系统返回键弹栈。
 */
@Composable
fun CalnenorAppUI() {
    val prefs = App.prefs
    // DataStore emits on its own thread; collecting on the main dispatcher keeps these updates there.
    val state = prefs.state.collectAsState(initial = UserState(), Dispatchers.Main.immediate)
    val s = state.value
    val dark = when (s.darkMode) {
        DarkMode.SYSTEM -> isSystemInDarkTheme()
        DarkMode.DARK -> true
        DarkMode.LIGHT -> false
    }
    // The stored start tab is read once; later changes apply on the next launch.
    LaunchedEffect(Unit) { Nav.seed(runCatching { prefs.snapshot().startTab.tab }.getOrDefault(3)) }
    val tokens = calnenorTokens(dark, s.style == UiStyle.CARTOON)
    CompositionLocalProvider(
        LocalCalnenorTokens provides tokens,
        LocalPrefs provides prefs,
        LocalGlass provides s.glass,
        LocalOpenLyrics provides { Nav.push(Route.Lyrics) },
    ) {
        MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
            val backdrop = rememberGlassBackdrop(s.glass)
            BackHandler(enabled = Nav.stack.size > 1) { Nav.pop() }
            Box(Modifier.fillMaxSize().background(tokens.grouped)) {
                Box(Modifier.fillMaxSize().glassCapture(backdrop)) {
                    // Keyed by route, so a screen pushed over another of its kind starts afresh.
                    val route = Nav.stack.last()
                    key(route) { RouteScreen(route) }
                }
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                    UpdateNotice()
                    NoticeCard()
                    val openPlayer = { Nav.push(Route.Lyrics) }
                    val ctx = LocalContext.current
                    if (Nav.stack.last() != Route.Lyrics) {
                        if (MusicPlayer.pinnedPanel) {
                            PinnedPlayerBar(openPlayer, onUnpin = { MusicPlayer.setPinnedPanel(ctx, false) })
                        } else {
                            MiniPlayer(onOpen = openPlayer)
                        }
                    }
                    CalnenorTabBar(backdrop, Nav.tab, Nav::select)
                }
            }
        }
    }
}

/** Each route's screen; routes whose screens have not landed yet show the coming-soon page. */
@Composable
private fun RouteScreen(route: Route) {
    when (route) {
        Route.Music -> MusicScreen()
        Route.Playlist -> PlaylistScreen()
        is Route.Shelf -> ShelfScreen(route.name)
        is Route.Online -> OnlineScreen(route.source, route.id, route.title)
        Route.Local -> LocalScreen()
        Route.Lyrics -> PlayerScreen(onBack = { Nav.pop() })
        Route.Home -> HomeScreen()
        Route.Mine -> MineScreen()
        Route.Desktop -> DesktopScreen(onBack = { Nav.pop() })
        Route.Queue -> QueueScreen()
        is Route.Cat -> CategoryScreen(route.category)
        is Route.Tool -> ToolScreen(route.id)
        Route.Update -> UpdateScreen()
        else -> ComingSoonScreen()
    }
}
