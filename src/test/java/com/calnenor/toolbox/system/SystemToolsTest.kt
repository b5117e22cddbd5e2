/*
 * Opens the system tools through ToolDriver on Robolectric shadows and checks them. Each test
 * primes a service first: battery broadcasts, cameras, sensors, alarm and notification managers,
 * file-system stats, media players or permission grants. It then reads the page texts or what the
 * page changed in that service. Small helpers share the compose rule: shown matches a fragment
 * inside any single text, click presses the one clickable node with that text, type fills editable
 * fields by index, and elapse moves the main looper and the compose clock. The level test finds
 * the bubble by scanning window pixels, and one test swaps in a recorder shadow that reports a
 * fixed amplitude.
 */
package com.calnenor.toolbox.system

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ApplicationProvider
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolRegistry
import java.io.File
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource

/**
 * The system tools opened from the registry as Home opens them, on Robolectric's shadows of the
 * services they ask: the test sets what the battery, camera, sensors, alarms, Bluetooth and
 * settings report and reads what the page shows or what it changed in the service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SystemToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val d by lazy { ToolDriver(rule) }
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, so each access fetches the shadow again from the current application.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun shown(s: String) = d.texts().any { s in it }
    private fun waitFor(s: String) = rule.waitUntil(5_000) { shown(s) }
    /**
     * onNode expects exactly one matching node, so the click fails if the text is missing or
     * appears on several clickable nodes.
     */
    private fun click(s: String) { rule.onNode(hasText(s) and hasClickAction()).performClick(); rule.waitForIdle() }
    /**
     * The i-th value replaces the text of the i-th editable node in tree order. Fields beyond the
     * given values keep their text.
     */
    private fun type(vararg v: String) = v.forEachIndexed { i, s -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(s) }
    /**
     * The looper runs every task due within ms, but the compose clock moves only 100 ms, enough
     * for a frame to pick up the new state.
     */
    private fun elapse(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(100)
        rule.waitForIdle()
    }

    @Test fun batteryShowsTheStickyBroadcast() {
        // Level 45 of scale 50 is expected as 90%. The temperature is in tenths of a degree, so
        // 431 is 43.1 °C, and the voltage of 4200 mV is 4.20 V.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 431)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"))
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 350_000)
        d.open("sys.battery")
        // This waits until the page has drawn before checking its fields one by one.
        waitFor("本次接入至今")
        for (s in listOf("90%", "充电中", "USB", "4200 mV（4.20 V）", "43.1 °C（偏热）", "Li-ion", "350 mA（在充）")) {
            assertTrue(s, shown(s))
        }
    }

    @Test fun torchTurnsTheFlashOnThroughCameraManager() {
        val cm = app.getSystemService(CameraManager::class.java)
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Camera "0" reports a flash, which is what makes the torch tool list it.
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cm).addCamera("0", cc)
        d.open("sys.torch")
        waitFor("摄像头 0")
        // Toggling twice checks that the page switches the torch both on and off through
        // CameraManager.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertTrue(shadowOf(cm).getTorchMode("0"))
        rule.onAllNodes(isToggleable())[0].performClick()
        assertFalse(shadowOf(cm).getTorchMode("0"))
    }

    @Test fun stopwatchCountsLapsAndCountdownRingsThroughAlarmManager() {
        d.open("sys.stopwatch")
        click("开始")
        // 1.5 s passes before the first lap and 1.0 s before the second, which gives the two lap
        // lengths asserted below.
        elapse(1_500)
        click("计次")
        elapse(1_000)
        click("计次")
        click("暂停")
        for (s in listOf("第 2 次", "第 1 次", "这一段 00:00:01.5", "这一段 00:00:01.0")) assertTrue(s, shown(s))

        // Without the exact-alarm grant the countdown gets a half-minute window; with it, an exact alarm.
        click("倒计时")
        // The first round runs without the exact-alarm grant and fires the alarm; the second runs
        // with the grant and only checks the scheduling.
        for (exact in listOf(false, true)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exact)
            // start is taken before the click. The trigger is expected 300 000 ms (5 min) later,
            // with ±2 s for the test's own running time.
            val start = System.currentTimeMillis()
            click("开始倒计时")
            val alarm = alarms.peekNextScheduledAlarm()!!
            assertEquals(300_000.0, (alarm.triggerAtMs - start).toDouble(), 2_000.0)
            assertEquals(if (exact) 0L else 30_000L, alarm.windowLengthMs)
            assertEquals(!exact, shown("精确闹钟未授权"))
            if (!exact) {
                // The PendingIntent is fired by hand as AlarmManager would fire it, and idling the
                // looper lets the receiver post its notification. This happens only in the first
                // round, so single() sees exactly one notification.
                alarm.operation!!.send()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals("倒计时到了", notes.allNotifications.single().extras.getString("android.title"))
            }
            // Cancelling must empty the schedule, or the next round's peek would return this
            // alarm.
            click("取消倒计时")
            assertTrue(alarms.scheduledAlarms.isEmpty())
        }
    }

    @Test fun reminderIsScheduledListedAndCancelled() {
        d.open("sys.reminder")
        // Three bad inputs: an empty title, 0 minutes, and minutes that are not a number. Each
        // must show its error, and none may schedule anything (checked below).
        for ((input, err) in listOf(listOf("", "10") to "先写个标题", listOf("喝水", "0") to "1 到 1440", listOf("喝水", "半小时") to "1 到 1440")) {
            type(*input.toTypedArray())
            click("定提醒")
            assertTrue(err, shown(err))
        }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        type("喝水", "30")
        click("定提醒")
        assertTrue(shown("已定好「喝水」"))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // 30 minutes is 1 800 000 ms, again with ±2 s of slack.
        assertEquals(30 * 60_000.0, (alarm.triggerAtMs - System.currentTimeMillis()).toDouble(), 2_000.0)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("喝水", notes.allNotifications.single().extras.getString("android.title"))
        click("取消")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shown("已取消「喝水」"))
    }

    /** The centre of the level's orange bubble in a copy of the window. */
    private fun bubbleAt(): Pair<Float, Float> {
        // This needs the NATIVE graphics mode set on the level test, so the bitmap holds real
        // drawn pixels.
        val bmp = d.windowBitmap()
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Only exact opaque-orange pixels count, so anti-aliased edge pixels are left out of the
        // average.
        val hits = px.indices.filter { px[it] == 0xFFFF9500.toInt() }
        assertTrue(hits.isNotEmpty())
        // Row-major index to coordinates: with width 400, index 1205 is x 5, y 3. Each coordinate
        // is then averaged over all hits.
        return hits.map { it % bmp.width }.average().toFloat() to hits.map { it / bmp.width }.average().toFloat()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun levelAndCompassShowAnglesFromTheSensors() {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sm::addSensor)
        val rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also(sm::addSensor)
        fun feed(s: Sensor, vararg v: Float) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build(), s)
            rule.waitForIdle()
        }
        d.open("sys.level")
        // Gravity along z means the phone lies flat. Gravity along x means it is on its side,
        // which is expected to read 90.0°.
        feed(acc, 0f, 0f, 9.81f)
        assertTrue(shown("已水平"))
        feed(acc, 9.81f, 0f, 0f)
        assertFalse(shown("已水平"))
        assertTrue(shown("90.0°"))
        // Rolling the phone left and right moves the bubble sideways only.
        feed(acc, 3.355f, 0f, 9.22f)
        val right = bubbleAt()
        feed(acc, -3.355f, 0f, 9.22f)
        val left = bubbleAt()
        assertTrue("$left $right", right.first - left.first > 20 && kotlin.math.abs(right.second - left.second) < 1)
        d.open("sys.compass")
        // A rotation of -90° about the vertical axis turns the top of the phone to the east.
        feed(rot, 0f, 0f, -0.70710677f)
        assertTrue(shown("90°"))
    }

    @Config(shadows = [LoudRecorder::class])
    @Test fun sensorMicClockTouchAndTorchReadingsShowOnTheirPages() {
        val m = app.getSystemService(SensorManager::class.java)!!
        val sm = shadowOf(m)
        // Reuses the default sensor if one exists, otherwise adds one. It opens the page before
        // sending, so the page's listener is registered when the event arrives.
        fun fed(id: String, type: Int, vararg v: Float) {
            val s = m.getDefaultSensor(type)
                ?: ShadowSensor.newInstance(type).also(sm::addSensor)
            d.open(id)
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build(), s)
        }
        // With the grant in place, the decibel page records instead of asking for the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val tz = TimeZone.getDefault()
        // Kolkata is UTC+5:30 and Beijing UTC+8, so Beijing is expected to be 2.5 hours ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            // The order matters: the first two steps run before any sensor is added, so the pages
            // report the sensor as missing. Later, atan(0.855 / 9.77) gives 5.0°, and z =
            // -0.38268343 is sin(-22.5°), a -45° turn that reads 45° northeast.
            listOf<Pair<() -> Any, List<String>>>(
                { d.open("sys.level") } to listOf("这台设备没有加速度计"),
                { d.open("sys.compass") } to listOf("这台设备没有旋转矢量传感器"),
                { fed("sys.level", Sensor.TYPE_ACCELEROMETER, 0.855f, 0f, 9.77f) } to listOf("左右倾角|5.0°"),
                { fed("sys.level", Sensor.TYPE_ACCELEROMETER, 0.05f, 0.05f, 9.81f) } to listOf("已水平"),
                { fed("sys.compass", Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, -0.38268343f) } to listOf("方位角|机顶朝向；东北|45°"),
                { d.open("sys.db"); click("开始") } to listOf("54.0 dB", "正常说话的音量"),
                { d.open("sys.bright") } to listOf("|0|36|72|109|145|182|218|255|"),
                { d.open("sys.clock") } to listOf("北京|比本地快 2.5 小时"),
                { d.open("sys.touch"); rule.onNode(hasText("当前 0 点", substring = true)).performTouchInput { click() } }
                    to listOf("当前 0 点 · 最多同时 1 点"),
                { d.open("sys.torch") } to listOf("一轮约 6.4 秒"),
            ).forEach { (act, want) ->
                act()
                // Texts are joined with "|", so a want such as "A|B" needs those two texts next to
                // each other and in that order.
                want.forEach { w -> rule.waitUntil(w, 5_000) { w in d.texts().joinToString("|") } }
            }
        } finally {
            // The default zone comes back even if an assertion above fails, so later tests see the
            // original zone.
            TimeZone.setDefault(tz)
        }
    }

    @Test fun pomodoroBeepsAndSwitchesPhaseWhenAPhaseEnds() {
        // The bell is the default notification sound. Registering MediaInfo for it lets
        // ShadowMediaPlayer prepare that source.
        val bell = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        ShadowMediaPlayer.addMediaInfo(bell, ShadowMediaPlayer.MediaInfo())
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every created player is recorded so the one given the bell can be found.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        d.open("sys.pomodoro")
        click("开始")
        // 25 minutes of focus plus 1.5 s lands 1.5 s into the break. A remaining time of 4:59 then
        // implies a 5-minute break.
        rule.mainClock.advanceTimeBy(25 * 60_000L + 1_500)
        rule.waitUntil("正在休息", 5_000) { shown("正在休息") }
        for (s in listOf("剩余 4:59", "已完成 1")) assertTrue(s, shown(s))
        // single fails unless exactly one player was given the bell source.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single { it.dataSource == bell }.state)
    }

    @Test fun storageShowsPartitionNumbersAndCleansApks() {
        // ShadowStatFs uses 4096-byte blocks. 250 available blocks are 1 024 000 B, which shows as
        // 1000.0 KB, and 1000 blocks are 4 096 000 B, which shows as 3.9 MB.
        ShadowStatFs.registerStats(app.filesDir, 1000, 400, 250)
        // 1536 bytes is expected to show as 1.5 KB.
        val apk = File(app.cacheDir, "apk/calnenor-1.0.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1536)) }
        d.open("sys.storage")
        assertTrue(shown("可用 1000.0 KB / 共 3.9 MB"))
        assertTrue(shown("1.5 KB"))
        click("缓存里已下载的安装包")
        assertFalse(apk.exists())
    }

    @Test fun everySystemToolOpens() {
        val expect = mapOf(
            "sys.clock" to "其他时区", "sys.pomodoro" to "正在专注", "sys.deadpixel" to "进入色块检测",
            "sys.touch" to "当前 0 点", "sys.speaker" to "右声道", "sys.sensors" to "没报告任何传感器",
            "sys.nfc" to "NFC 硬件", "sys.bright" to "本窗口亮度", "sys.net" to "可上公网",
            // Without the microphone grant both recorders ask for it first.
            "sys.mic" to "允许使用麦克风", "sys.db" to "允许使用麦克风",
        )
        // Every SYSTEM tool is opened. Tools without an entry in expect only need to open without
        // throwing.
        val ids = ToolRegistry.all.filter { it.category == Category.SYSTEM }.map { it.id }
        assertTrue(ids.containsAll(expect.keys))
        for (id in ids) {
            d.open(id)
            expect[id]?.let { assertTrue("$id: $it", shown(it)) }
        }
    }

    @Test fun widgetToolShowsTheRegistryCounts() {
        d.open("sys3.widget")
        assertTrue(shown("${ToolRegistry.liveCount} 项"))
        assertTrue(shown("${ToolRegistry.total} 项"))
    }

    @Test fun bluetoothAndNotificationAccessFollowTheGrants() {
        // The page first asks for BLUETOOTH_CONNECT. After the grant, the looper is advanced 1.1 s
        // before waiting for the address to appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55")
        d.open("sys.bluetooth")
        assertTrue(shown("要先给「附近的设备」权限"))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        elapse(1_100)
        waitFor("00:11:22:33:44:55")

        // The setting lists listener components separated by ':', with this app's NotifListener
        // first and another app's listener second.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${NotifListener::class.java.name}:com.other.app/com.other.app.Listener")
        d.open("sys.notif")
        // 「已授权」也在小标题里，所以等别的 App 列出来，再看自己这行
        waitFor("com.other.app")
        assertFalse(shown("未授权"))
    }
}

/** A microphone that always reports a peak amplitude of 1000. */
@Implements(MediaRecorder::class)
class LoudRecorder : ShadowMediaRecorder() {
    /**
     * With a fixed amplitude, the decibel page's readings, such as the 54.0 dB above, are
     * deterministic.
     */
    @Implementation fun getMaxAmplitude(): Int = 1000
}
