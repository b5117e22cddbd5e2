/*
 * Drives the update flow against the local server from StubServer: the launch check, a manual
 * check, the release notes, the download, and the install hand-off both without and with the
 * unknown-sources permission. It then checks download and check failures, and finally version
 * comparison and release choice. The server address lives in the calnenor.stub system property;
 * one test points it at a closed port, and restore puts the server's address back after every
 * test. ApkInstaller.state is shared by all tests, and name order runs checkOpenDownloadAndInstall
 * before downloadAndCheckFailures, so the Ready state is read before the failures replace it.
 */
package com.calnenor.toolbox.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.StubServer
import com.calnenor.toolbox.ui.Nav
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The update center against the stand-in Gitee (stubs/hosts/gitee.com.py): the app is 1.0, the
 * server lists 0.9.0, 1.0, 1.1.0 (no APK), 1.2.0 and 1.3.0-beta (prerelease).
 * Runs in name order: the download state is shared, the failure test comes last.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UpdateTest {
    private val base = StubServer.start()   // before the app starts: its launch check goes to the stand-in
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val page = "https://gitee.com/example-owner/calnenor-toolbox-release/releases/download"

    /**
     * Runs after every test, so the closed port that downloadAndCheckFailures sets never reaches a
     * later test in this class.
     */
    @After fun restore() { System.setProperty("calnenor.stub", base) }

    /**
     * Passes once any node's text matches, exactly unless substring is set; after 15 s waitUntil
     * throws and the test fails.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first of possibly several matches; hasText is an exact match here, so "1.2.0" does
     * not hit "1.2.0 可更新".
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text))[0].performClick()

    @Test fun checkOpenDownloadAndInstall() {
        rule.runOnUiThread { Nav.select(3); Nav.toRoot() }   // the tools tab, whatever an earlier test left
        waitText("发现新版本 1.2.0")                       // the banner after the launch check
        click("我的")
        waitText("1.2.0 可更新")
        click("检查更新")
        waitText("可以更新到 1.2.0（2025-09-06）")
        click("1.2.0")                                     // its row opens the release notes
        waitText("桌面图标可换", substring = true)
        click("下载并安装 1.2.0")
        waitText("安装 1.2.0")
        // Reads the shared download state directly; the cast throws if the download ended in any
        // state but Ready.
        val ready = ApkInstaller.state.value as DownloadState.Ready
        // An APK is a ZIP archive, and ZIP files begin with the two bytes "PK".
        assertEquals("PK", ready.file.readBytes().copyOf(2).decodeToString())
        // The byte count the state reports must equal what actually reached disk.
        assertEquals(ready.file.length(), ready.bytes)

        // The shadow records the activities the app starts; nextStartedActivity is read after each
        // click below to get the intent that click sent.
        val started = shadowOf(rule.activity)
        click("安装 1.2.0")                                // not allowed to install yet
        waitText("要允许「安装未知应用」")
        click("去授权")
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.calnenor.toolbox", settings.dataString)

        // The first install click was refused for want of this permission; once it is granted, the
        // same click starts the installer.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        click("安装 1.2.0")
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI from the app's FileProvider, with read
        // permission granted to the receiver.
        assertEquals("com.calnenor.toolbox.fileprovider", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun downloadAndCheckFailures() = runBlocking {
        val ctx = rule.activity
        // Gitee answers a file the release does not carry with a web page: the PK check refuses it.
        runCatching { ApkInstaller.download(ctx, "$page/v1.2.0/missing.apk", "1.2.0") }
        assertEquals(DownloadState.Failed("下回来的不是安装包", "检查网络后重试"), ApkInstaller.state.value)

        System.setProperty("calnenor.stub", "http://127.0.0.1:9")   // server down
        assertTrue(runCatching { ApkInstaller.download(ctx, "$page/v1.2.0/calnenor-1.2.0.apk", "1.2.0") }.isFailure)
        assertTrue((ApkInstaller.state.value as DownloadState.Failed).reason.isNotBlank())
        // A manual check reports the failure with its reason, while a forced check without manual
        // answers Idle; neither call throws.
        val manual = UpdateCenter.check(ctx, manual = true) as UpdateState.Failed
        assertTrue(manual.reason, manual.reason.startsWith("连不上更新服务器"))
        assertEquals(UpdateState.Idle, UpdateCenter.check(ctx, force = true))   // a launch check stays quiet
    }

    @Test fun releaseChoiceAndVersionOrder() = runBlocking {
        // Each triple reads as compare(a, b) == cmp: a leading v is ignored, a missing .0 counts
        // as equal, parts compare as numbers so 1.10 beats 1.9, and a -beta suffix leaves the
        // order unchanged.
        for ((a, b, cmp) in listOf(
            Triple("1.2.0", "1.0", 1), Triple("1.2", "1.2.0", 0), Triple("v1.10", "1.9", 1),
            Triple("1.3.0-beta", "1.3", 0), Triple("0.9.9", "1.0", -1),
        )) assertEquals("$a vs $b", cmp, UpdateApi.compare(a, b))
        // From 1.0 with force, newest is the highest usable release, and usable lists every
        // release that carries an APK, newest first, including the current and older ones;
        // 1.3.0-beta is in neither.
        val (newest, usable) = UpdateApi.latestUsable("1.0", force = true)
        assertEquals("1.2.0", newest?.version)                       // not the 1.3.0-beta prerelease
        assertEquals(listOf("1.2.0", "1.0", "0.9.0"), usable.map { it.version })   // 1.1.0 has no APK
        assertEquals("新增更新中心：应用内下载安装\n桌面图标可换\n修复若干闪退", newest?.notes)
        // With 1.2.0 already the newest usable release, nothing newer is found.
        assertNull(UpdateApi.latestUsable("1.2.0").first)
    }
}
