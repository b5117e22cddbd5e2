/*
 * Backs a set of device tool screens (torch, battery, Bluetooth, NFC, dead-pixel test, window
 * brightness, stopwatch and countdown, reminders, notification access and sensor list) as
 * composables, with shared logic in SystemTools2. Each composable owns its state through remember
 * and hands those MutableState holders to helpers that read and write them directly, so most small
 * functions here are plain state accessors. For the torch, cidLookup fills the flash camera id,
 * TorchModeCallback feeds system torch events into the same states, and torchRun plays SOS while
 * the shared TorchRun flag stays true. Reminders are scheduled through setAlarm and stored in
 * SharedPreferences under their request code; loadReminders reads them back and cancelReminder
 * drops both the alarm and the entry. NFC tag work runs in the reader callback and reaches the
 * screen only through an NfcBox.
 */
package com.calnenor.toolbox.tools.system

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.system.AlarmReceiver
import com.calnenor.toolbox.system.Countdown
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.humanSpan
import com.calnenor.toolbox.ui.rememberTicker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object SystemTools2 {
    /**
     * Enumerates cameras on the IO dispatcher and keeps the first id whose FLASH_INFO_AVAILABLE is
     * true. A null manager, no flash camera or any exception all end as null. The result is
     * written to cidState after withContext returns, so the write happens on the caller's
     * dispatcher.
     */
    suspend fun cidLookup(mgr: CameraManager?, cidState: MutableState<String?>) {
        val id = withContext(Dispatchers.IO) {
            runCatching {
                // The comparison with == true also treats a missing FLASH_INFO_AVAILABLE entry as
                // no flash.
                mgr?.cameraIdList?.firstOrNull { cid ->
                    mgr.getCameraCharacteristics(cid)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            }.getOrNull()
        }
        setCid(cidState, id)
    }

    /**
     * Turns system torch events into UI state, but only for the camera id currently held in
     * cidState. Until cidLookup has set it, that id is null, and a non-null cameraId never matches
     * it, so every event is ignored.
     */
    class TorchModeCallback(
        private val cidState: MutableState<String?>,
        private val unavailableState: MutableState<String?>,
        private val onState: MutableState<Boolean>
    ) : CameraManager.TorchCallback() {
        // 别的应用占着摄像头时触发
        override fun onTorchModeUnavailable(cameraId: String) {
            if (cameraId == cidOf(cidState)) {
                setUnavailable(
                    unavailableState,
                    "摄像头 $cameraId 正被别的应用使用，闪光灯这会儿不可用。"
                )
            }
        }

        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            // Clears any earlier "unavailable" message on any change of the selected camera. An
            // enable event leaves onState untouched; only a disable pulls the switch off.
            if (cameraId != cidOf(cidState)) return
            setUnavailable(unavailableState, null)
            // 系统层面的状态变化（比如被别的应用关掉）→ 同步 UI
            if (!enabled) setOn(onState, false)
        }
    }

    /**
     * Runs one SOS session for the shared TorchRun. It returns at once when SOS is off, no flash
     * camera is known or there is no manager. Otherwise it repeats the pattern while the flag
     * stays true and the loop switch is on; with loop off it plays one pass. A failing
     * setTorchMode ends the session and resets the SOS and on switches.
     */
    suspend fun torchRun(
        run: TorchRun,
        mgr: CameraManager?,
        sosState: MutableState<Boolean>,
        cidState: MutableState<String?>,
        unavailableState: MutableState<String?>,
        onState: MutableState<Boolean>,
        loopState: MutableState<Boolean>
    ) {
        // The flag is synced before the early return, so a call made with SOS switched off also
        // marks the shared run inactive.
        run.active = sosOf(sosState)
        val id = cidOf(cidState)
        if (!sosOf(sosState) || id == null || mgr == null) return

        // 国际摩尔斯 SOS：... --- ...，单位取 180ms。
        // 末尾拖一个长灭作词间停顿，循环播放才不会连成"嘀——"
        val pattern = listOf(
            true to 180L, false to 180L,
            true to 180L, false to 180L,
            true to 180L, false to 600L,
            true to 600L, false to 200L,
            true to 600L, false to 200L,
            true to 600L, false to 600L,
            true to 180L, false to 180L,
            true to 180L, false to 180L,
            true to 180L, false to 1200L
        )

        withContext(Dispatchers.IO) {
            try {
                do {
                    // One pass walks 18 on/off steps. The summed delays are 6,400 ms: 1,500 for
                    // the first S, 2,800 for O and 2,100 for the last S with its 1,200 ms tail.
                    for ((on, ms) in pattern) {
                        // The flag is volatile and checked before every step, so a false written
                        // from any thread stops the flashing after at most one step's delay.
                        if (!run.active) break
                        val setErr = runCatching { mgr.setTorchMode(id, on) }
                            .exceptionOrNull()
                        if (setErr != null) {
                            // 比如别的应用占着摄像头——说清楚，别静默假装闪了
                            run.active = false
                            // This coroutine is on IO, so the state writes are moved to Main.
                            withContext(Dispatchers.Main) {
                                setUnavailable(
                                    unavailableState,
                                    "闪光灯发不出去：${setErr.message ?: setErr.javaClass.simpleName}" +
                                            "（摄像头可能被占用）"
                                )
                                // Clearing SOS changes the key of the LaunchedEffect in TorchBody.
                                // The effect restarts, and the new torchRun returns immediately
                                // because SOS is off.
                                setSos(sosState, false)
                                setOn(onState, false)
                            }
                            // This break leaves only the for loop. The do-while condition then
                            // sees active == false and ends the session.
                            break
                        }
                        // delay is where cancellation of the LaunchedEffect lands; the exception
                        // then passes through the finally block, which switches the light off.
                        delay(ms)
                    }
                } while (run.active && loopOf(loopState))
            } finally {
                // 任何出口（取消/出错/停止）都把灯灭掉，绝不留僵尸亮灯
                runCatching { mgr.setTorchMode(id, false) }
            }
        }
        // Reached only on a normal finish. On cancellation withContext throws, so active keeps its
        // last value until the next torchRun call resets it at the top.
        run.active = false
    }


    /** SOS 闪烁这一轮还在不在跑；置 false 后闪烁循环在下一步停下。 */
    class TorchRun(@Volatile var active: Boolean = false)

    /**
     * These accessors keep no state of their own; each reads or writes only the holder passed in.
     */
    fun cidOf(cidState: MutableState<String?>): String? = cidState.value

    fun setCid(cidState: MutableState<String?>, id: String?) { cidState.value = id }

    fun setUnavailable(unavailableState: MutableState<String?>, msg: String?) { unavailableState.value = msg }

    fun setOn(onState: MutableState<Boolean>, on: Boolean) { onState.value = on }

    fun sosOf(sosState: MutableState<Boolean>): Boolean = sosState.value

    fun setSos(sosState: MutableState<Boolean>, on: Boolean) { sosState.value = on }

    fun loopOf(loopState: MutableState<Boolean>): Boolean = loopState.value

    /**
     * 一次电池读数。[temp] 是十分之一摄氏度，[volt] 是毫伏；[currentNow]（µA）和
     * [chargeCounter]（µAh）系统不给时是 Int.MIN_VALUE，[pct] 读不到时是 -1。
     */
    data class Cell(
        val pct: Int,
        val status: Int,
        val plugged: Int,
        val volt: Int,
        val temp: Int,
        val tech: String,
        val currentNow: Int,
        val chargeCounter: Int,
    )

    /** 读系统留着的最后一条电池广播（粘性，不注册接收器），电流和电荷从 BatteryManager 取。 */
    fun readCell(ctx: Context): Cell {
        /**
         * With a null receiver, registerReceiver only returns the last sticky
         * ACTION_BATTERY_CHANGED intent, or null, and registers nothing.
         */
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        /**
         * A missing BatteryManager yields the same Int.MIN_VALUE sentinel for current and charge
         * counter, so callers need to check only one value.
         */
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        /**
         * The level is scaled to a percentage with integer division. For example level 45 with
         * scale 50 gives 45 * 100 / 50 = 90, and 199 / 200 gives 99 because the result is floored.
         * A missing intent or extra leaves level at -1, so pct becomes -1.
         */
        val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        return Cell(
            pct = if (level >= 0) level * 100 / scale else -1,
            status = bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1,
            plugged = bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0,
            volt = bat?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0,
            temp = bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0,
            tech = bat?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY).orEmpty(),
            currentNow = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: Int.MIN_VALUE,
            chargeCounter = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) ?: Int.MIN_VALUE,
        )
    }

    /** 信息行：左边标签，右边值；[divider] 在行下画分隔线。 */
    @Composable
    fun infoRow(label: String, value: String, divider: Boolean = true) =
        SettingRow(label, value = value, divider = divider)

    /** 毫秒 → 时:分:秒.十分位，如 3_725_400 → 01:02:05.4。 */
    fun fmtHms(ms: Long): String {
        // Hours are not wrapped at 24, so 90,000,000 ms gives 25:00:00.0. The tenths digit is
        // truncated, not rounded: 1,999 ms gives 00:00:01.9.
        val s = ms / 1000
        return "%02d:%02d:%02d.%d".format(s / 3600, s / 60 % 60, s % 60, ms / 100 % 10)
    }

    /** 秒 → 时:分:秒，满一天的前面加「N 天」。 */
    fun fmtLong(seconds: Long): String {
        // Example: 90,061 s gives d = 1 and s = 3,661, which prints "1 天 01:01:01". Below 86,400 s
        // only the hh:mm:ss part is returned.
        val d = seconds / 86_400
        val s = seconds % 86_400
        val hms = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        return if (d > 0) "$d 天 $hms" else hms
    }

    /** 一条提醒：[code] 同时是闹钟 PendingIntent 的请求码和存盘的键。 */
    data class Reminder(val title: String, val atMillis: Long, val exact: Boolean, val code: Int)

    /**
     * SharedPreferences file for reminders. Each key is the request code as a decimal string, and
     * each value is "atMillis<TAB>1-or-0 exact flag<TAB>title".
     */
    private const val REMINDERS = "sys_reminders"

    /**
     * No year is shown. The pattern is formatted in the device's default time zone, with Locale.US
     * keeping the digits ASCII.
     */
    fun stamp(atMillis: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(atMillis))

    /**
     * Passes the remaining milliseconds to humanSpan; the value turns negative once atMillis has
     * passed.
     */
    fun leftSeconds(atMillis: Long): String = humanSpan(atMillis - System.currentTimeMillis())

    /** 安卓 12 起精确闹钟要用户在系统设置里点头；更早的系统一律可以。 */
    fun canScheduleExact(am: AlarmManager): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

    fun openExactAlarmSettings(ctx: Context) {
        // Below Android 12 there is no such settings screen, and exact alarms are always allowed
        // there anyway.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        runCatching {
            // NEW_TASK is needed because ctx may not be an Activity. runCatching swallows a
            // missing settings activity, so the call may silently do nothing.
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** 到点叫醒 [AlarmReceiver] 的 PendingIntent；同一个 [code] 取到的是同一个，取消也靠它。 */
    fun alarmIntent(ctx: Context, code: Int, title: String = "", text: String = ""): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code,
            Intent(ctx, AlarmReceiver::class.java)
                .putExtra(AlarmReceiver.EXTRA_TITLE, title)
                .putExtra(AlarmReceiver.EXTRA_TEXT, text)
                .putExtra(AlarmReceiver.EXTRA_CODE, code),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** 排一个到点发通知的闹钟：能精确就精确，不能就给系统半分钟的窗口。返回排的是不是精确的。 */
    fun setAlarm(ctx: Context, am: AlarmManager, code: Int, atMillis: Long, title: String, text: String): Boolean {
        val exact = canScheduleExact(am)
        val pi = alarmIntent(ctx, code, title, text)
        // setExactAndAllowWhileIdle fires even in Doze. The fallback setWindow lets the system
        // deliver anywhere from atMillis to atMillis + 30,000 ms. Both use RTC_WAKEUP, so changing
        // the wall clock shifts when they fire.
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        else am.setWindow(AlarmManager.RTC_WAKEUP, atMillis, 30_000L, pi)
        return exact
    }

    /** 定一条提醒并存盘，应用被划掉后列表还在，闹钟照样响。 */
    fun addReminder(ctx: Context, am: AlarmManager, title: String, atMillis: Long): Reminder {
        // The code is the current time mod 1,000,000,000, which always fits in an Int. Two calls
        // that get the same code share one PendingIntent and one preferences key, so the later
        // call replaces both the earlier alarm and its stored entry.
        val code = (System.currentTimeMillis() % 1_000_000_000).toInt()
        val exact = setAlarm(ctx, am, code, atMillis, title, "到点了（${stamp(atMillis)}）")
        // apply() writes asynchronously; the returned Reminder does not wait for the write.
        ctx.getSharedPreferences(REMINDERS, Context.MODE_PRIVATE).edit()
            .putString(code.toString(), "$atMillis\t${if (exact) 1 else 0}\t$title").apply()
        return Reminder(title, atMillis, exact, code)
    }

    /** 存着的、还没到点的提醒，按时间排；已过点的顺手从存盘里删掉。 */
    fun loadReminders(ctx: Context): List<Reminder> {
        val p = ctx.getSharedPreferences(REMINDERS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Non-string values are skipped. limit = 3 keeps any tabs inside the title as part of the
        // third field.
        val all = p.all.mapNotNull { (k, v) ->
            val f = (v as? String)?.split('\t', limit = 3) ?: return@mapNotNull null
            Reminder(f[2], f[0].toLong(), f[1] == "1", k.toInt())
        }
        // The comparison is strict, so a reminder whose time equals now counts as gone.
        val (live, gone) = all.partition { it.atMillis > now }
        // Only the stored entries are removed here; no AlarmManager call is made for them.
        if (gone.isNotEmpty()) p.edit().apply { gone.forEach { remove(it.code.toString()) } }.apply()
        // Sorted by time ascending, soonest first.
        return live.sortedBy { it.atMillis }
    }

    fun cancelReminder(ctx: Context, am: AlarmManager, code: Int) {
        // The PendingIntent is rebuilt with the same request code and receiver. Intent matching
        // ignores extras, so the empty title and text still match the scheduled alarm. Cancelling
        // a code that has no alarm has no effect on AlarmManager, but the preference key is still
        // removed.
        am.cancel(alarmIntent(ctx, code))
        ctx.getSharedPreferences(REMINDERS, Context.MODE_PRIVATE).edit().remove(code.toString()).apply()
    }

    /**
     * On Android 12+ these BluetoothDevice getters can throw SecurityException without the connect
     * permission. runCatching turns that into null, which lands in the else branch, here "未配对".
     */
    @SuppressLint("MissingPermission")
    fun bondLabel(d: BluetoothDevice): String = when (runCatching { d.bondState }.getOrNull()) {
        BluetoothDevice.BOND_BONDED -> "已配对"
        BluetoothDevice.BOND_BONDING -> "配对中"
        else -> "未配对"
    }

    /** 设备类别（Class of Device 的大类）。 */
    @SuppressLint("MissingPermission")
    fun codLabel(d: BluetoothDevice): String =
        when (runCatching { d.bluetoothClass?.majorDeviceClass }.getOrNull()) {
            // A null bluetoothClass or a thrown exception gives null and falls to "其他", like any
            // major class not listed.
            BluetoothClass.Device.Major.AUDIO_VIDEO -> "音频"
            BluetoothClass.Device.Major.PHONE -> "手机"
            BluetoothClass.Device.Major.COMPUTER -> "电脑"
            BluetoothClass.Device.Major.WEARABLE -> "穿戴"
            BluetoothClass.Device.Major.PERIPHERAL -> "外设"
            BluetoothClass.Device.Major.HEALTH -> "健康"
            BluetoothClass.Device.Major.IMAGING -> "影像"
            BluetoothClass.Device.Major.NETWORKING -> "网络"
            BluetoothClass.Device.Major.TOY -> "玩具"
            else -> "其他"
        }

    @SuppressLint("MissingPermission")
    fun typeLabel(d: BluetoothDevice): String = when (runCatching { d.type }.getOrNull()) {
        // DEVICE_TYPE_UNKNOWN and failed reads both end in "类型未知".
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典"
        BluetoothDevice.DEVICE_TYPE_LE -> "低功耗"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "双模"
        else -> "类型未知"
    }

    /**
     * Pass-through accessors for the dead-pixel and brightness screens; each touches only the
     * state handed in.
     */
    fun setBrightNote(note: MutableState<String>, text: String) { note.value = text }

    fun getBrightLevel(level: MutableFloatState): Float = level.floatValue

    fun isAuto(auto: MutableState<Boolean>): Boolean = auto.value

    fun setAuto(auto: MutableState<Boolean>, on: Boolean) { auto.value = on }

    fun isImmersive(immersive: MutableState<Boolean>): Boolean = immersive.value

    fun setImmersive(immersive: MutableState<Boolean>, on: Boolean) { immersive.value = on }

    fun getIdx(idx: MutableIntState): Int = idx.intValue

    fun setIdx(idx: MutableIntState, i: Int) { idx.intValue = i }

    fun getPhase(phase: MutableFloatState): Float = phase.floatValue

    fun setPhase(phase: MutableFloatState, p: Float) { phase.floatValue = p }

    fun setCanWrite(canWrite: MutableState<Boolean>, ok: Boolean) { canWrite.value = ok }
}

/**
 * Same-name overloads: the one-argument form reads the state and the two-argument form writes it.
 */
fun torchBodyCid(cid: MutableState<String?>): String? = cid.value

fun torchBodyOn(on: MutableState<Boolean>): Boolean = on.value

fun torchBodyOn(on: MutableState<Boolean>, v: Boolean) { on.value = v }

fun torchBodySos(sos: MutableState<Boolean>): Boolean = sos.value

fun torchBodySos(sos: MutableState<Boolean>, v: Boolean) { sos.value = v }

fun torchBodyLoop(loop: MutableState<Boolean>): Boolean = loop.value

fun torchBodyLoop(loop: MutableState<Boolean>, v: Boolean) { loop.value = v }

fun torchBodyUnavailable(unavailable: MutableState<String?>): String? = unavailable.value

fun torchBodyUnavailable(unavailable: MutableState<String?>, msg: String?) { unavailable.value = msg }

internal fun readBluetoothGranted(granted: MutableState<Boolean>): Boolean = granted.value

internal fun setBluetoothGranted(granted: MutableState<Boolean>, ok: Boolean) { granted.value = ok }

internal fun readBluetoothDevices(devices: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> = devices.value

internal fun setBluetoothDevices(devices: MutableState<List<BluetoothDevice>>, list: List<BluetoothDevice>) { devices.value = list }

/** 读卡回调（NFC 线程）写、轮询（主线程）读的信箱：每写一次 [seq] 加一。 */
class NfcBox {
    @Volatile var text: String = ""
    /**
     * In this file the writers set text before incrementing seq, so a reader that sees a new seq
     * and then reads text sees that write or a later one, because both fields are volatile.
     */
    @Volatile var seq: Int = 0
}

/**
 * Plain accessors for the NFC, Bluetooth and brightness states, with the same read/write split as
 * above.
 */
internal fun setNfcEnabled(enabled: MutableState<Boolean>, on: Boolean) { enabled.value = on }

internal fun isNfcEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

internal fun shownSeqOf(shownSeq: MutableIntState): Int = shownSeq.intValue

internal fun setShownSeq(shownSeq: MutableIntState, seq: Int) { shownSeq.intValue = seq }

internal fun setShown(shown: MutableState<String>, text: String) { shown.value = text }

internal fun isWriteMode(writeMode: MutableState<Boolean>): Boolean = writeMode.value

internal fun setWriteMode(writeMode: MutableState<Boolean>, on: Boolean) { writeMode.value = on }

internal fun canWriteOf(canWrite: MutableState<Boolean>): Boolean = canWrite.value

internal fun setBrightMsg(brightMsg: MutableState<String>, text: String) { brightMsg.value = text }

internal fun readCanWrite(canWrite: MutableState<Boolean>): Boolean = canWrite.value

internal fun writeCanWrite(canWrite: MutableState<Boolean>, ok: Boolean) { canWrite.value = ok }

internal fun readBright(bright: MutableFloatState): Float = bright.floatValue

internal fun writeBright(bright: MutableFloatState, v: Float) { bright.floatValue = v }

/** 目录所在分区的「可用 / 总共」；读不到时说一声。 */
internal fun stat(dir: File): String = runCatching {
    // Any exception, for example from a path StatFs cannot open, falls back to "读不到".
    // availableBytes counts only space usable by apps, so it can be below the free total.
    val fs = StatFs(dir.path)
    "可用 ${TimeFormat.bytes(fs.availableBytes)} / 共 ${TimeFormat.bytes(fs.totalBytes)}"
}.getOrDefault("读不到")

/** 手电筒：常亮开关和 SOS 摩尔斯闪烁（可循环），找闪光灯、看别的应用占没占都走 CameraManager。 */
@Composable
internal fun TorchBody() {
    val ctx = LocalContext.current
    // getSystemService may return null; every use below checks mgr for null.
    val mgr = remember { ctx.getSystemService(CameraManager::class.java) }
    val cid = remember { mutableStateOf<String?>(null) }
    val on = remember { mutableStateOf(false) }
    val sos = remember { mutableStateOf(false) }
    val loop = remember { mutableStateOf(true) }
    val unavailable = remember { mutableStateOf<String?>(null) }
    // One TorchRun is kept for the screen's lifetime. torchRun and the dispose effect both get
    // this instance, so either side can see or change whether flashing is active.
    val run = remember { SystemTools2.TorchRun() }
    // Keyed on mgr, so the lookup runs once per manager instance.
    LaunchedEffect(mgr) { SystemTools2.cidLookup(mgr, cid) }
    DisposableEffect(mgr) {
        // DisposableEffect must return a dispose result even when no callback is registered, hence
        // the no-op branch.
        if (mgr == null) TorchDisposeNoop() else {
            val cb = SystemTools2.TorchModeCallback(cid, unavailable, on)
            // The Handler on the main looper makes torch callbacks arrive on the main thread,
            // where TorchModeCallback writes the MutableStates. A failed registration is ignored,
            // and the screen then runs without system torch sync.
            runCatching { mgr.registerTorchCallback(cb, Handler(Looper.getMainLooper())) }
            TorchDisposeEffect(run, this, mgr, cb, cid)
        }
    }
    // SOS 一打开就开跑；关掉时旧的一轮被取消（灯在 finally 里灭掉），新的一轮看到开关已关直接返回
    LaunchedEffect(sos.value, cid.value) { SystemTools2.torchRun(run, mgr, sos, cid, unavailable, on, loop) }
    if (mgr == null) ResultBox("这台设备拿不到相机服务，闪光灯用不了。")
    else GroupCard { with(TorchGroupCardContent(cid, sos, mgr, on, unavailable, loop)) { content() } }
}

/** 电池：每 3 秒读一次，插着电时另算本次充电的速度和曲线。 */
@Composable
internal fun BatteryBody() {
    val ctx = LocalContext.current
    // The first reading is taken synchronously during the first composition, so the rows have data
    // before any polling.
    val cell = remember { mutableStateOf(SystemTools2.readCell(ctx)) }
    val curve = remember { mutableStateListOf<Pair<Long, Int>>() }
    val tick = remember { mutableIntStateOf(0) }
    val pluggedAt = remember { mutableLongStateOf(0L) }
    // -1 here means no percentage has been recorded for the current plug-in.
    val pctAtPlug = remember { mutableIntStateOf(-1) }
    LaunchedEffect(Unit) { pollBattery(curve, ctx, cell, tick, pluggedAt, pctAtPlug) }
    Column {
        SectionLabel("实时", "第 ${tick.intValue} 次读数，每 3 秒")
        GroupCard { BatteryInfoRows(cell.value) }
        if (pluggedAt.longValue != 0L) {
            SectionLabel("本次充电")
            GroupCard { BatteryRateRows(cell.value, pluggedAt, pctAtPlug) }
        }
        if (curve.isNotEmpty()) {
            SectionLabel("充电曲线", "每 20 秒一个点")
            GroupCard { BatteryCurveRows(curve) }
        }
    }
}

/** 蓝牙：本机硬件、开关、名字地址，以及已配对设备；Android 12+ 没给「附近的设备」时只看得到前几项。 */
@Composable
internal fun BluetoothBody() {
    val ctx = LocalContext.current
    // A missing BluetoothManager or adapter gives null; the rows composable receives the null
    // adapter as is.
    val adapter = remember { (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter }
    val granted = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // 权限可能在页面开着时从上面的权限卡给到，所以每秒再看一次
    LaunchedEffect(Unit) { while (true) { checkBluetoothConnect(ctx, granted); delay(1000) } }
    // Restarting on granted.value means the device list is loaded again whenever the permission
    // check flips.
    LaunchedEffect(granted.value) { loadBluetoothDevices(granted, adapter, devices) }
    Column {
        SectionLabel("本机")
        GroupCard { BluetoothHardwareRows(ctx, adapter, granted) }
        SectionLabel("已配对设备")
        GroupCard { BluetoothDeviceRows(devices) }
    }
}

/** 贴卡时在 NFC 线程上跑：只读就列卡号、技术和 NDEF 内容；写入就把 [text] 作为一条文本记录写进去。 */
private fun nfcTag(tag: Tag, write: Boolean, text: String): String = runCatching {
    // Each ID byte becomes two uppercase hex digits, so bytes 0x04 and 0xA1 give "04A1".
    val id = tag.id.joinToString("") { "%02X".format(it) }
    val ndef = Ndef.get(tag)
    if (write) {
        // Tags without NDEF support get a message instead of an exception; return@runCatching
        // leaves only the runCatching block.
        if (ndef == null) return@runCatching "卡号 $id 不支持 NDEF，写不进去。"
        // use closes the tag connection even if the write throws. The record is written as a text
        // record with language "zh".
        ndef.use { it.connect(); it.writeNdefMessage(NdefMessage(NdefRecord.createTextRecord("zh", text))) }
        "已把「$text」写进卡号 $id。"
    } else {
        // A tag without NDEF, or an empty message, yields an empty list and the "没有 NDEF 内容" line.
        val records = ndef?.use { it.connect(); it.ndefMessage }?.records.orEmpty().map { r ->
            if (r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_TEXT)) {
                // 文本记录：首字节低 6 位是语言码长度，第 7 位为 1 表示 UTF-16
                val p = r.payload
                // Example: payload 0x02 'z' 'h' 'H' 'i' has a status byte of 0x02, so the language
                // length is 2 and bit 7 is clear (UTF-8); text starts at offset 3 with length 5 -
                // 1 - 2 = 2, giving "Hi".
                String(p, 1 + (p[0].toInt() and 0x3F), p.size - 1 - (p[0].toInt() and 0x3F),
                    if (p[0].toInt() and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8)
            } else r.toUri()?.toString() ?: "（${r.payload.size} 字节）"
        }
        "卡号 $id\n技术 ${tag.techList.joinToString("、") { it.substringAfterLast('.') }}\n" +
            if (records.isEmpty()) "没有 NDEF 内容" else records.joinToString("\n")
    }
}.getOrElse { "读写失败：${it.message ?: it.javaClass.simpleName}" }

/** NFC：前台读卡模式，贴卡读出内容或写入一行文本。 */
@Composable
internal fun NfcBody() {
    val ctx = LocalContext.current
    // Reader mode needs an Activity; when the context is not one, the button below is disabled.
    val activity = ctx as? Activity
    val adapter = remember { NfcAdapter.getDefaultAdapter(ctx) }
    val box = remember { NfcBox() }
    // Read once here; later changes reach this state only through the writes made by the code it
    // is passed to.
    val enabled = remember { mutableStateOf(adapter?.isEnabled == true) }
    val writeMode = remember { mutableStateOf(false) }
    val listening = remember { mutableStateOf(false) }
    // Starts equal to box.seq (0), so nothing is shown until the first write to the box.
    val shownSeq = remember { mutableIntStateOf(0) }
    val shown = remember { mutableStateOf("") }
    val payload = remember { mutableStateOf("") }
    LaunchedEffect(adapter) { nfcPoll(adapter, box, enabled, shownSeq, shown) }
    DisposableEffect(activity) { NfcListeningDisposable(activity, this, listening, adapter) }
    Column {
        GroupCard { with(NfcStatusGroupContent(adapter)) { invoke() } }
        GroupCard { NfcToggleRows(ctx, box, enabled, writeMode) }
        if (isWriteMode(writeMode)) Field("要写进标签的文本", payload.value, { payload.value = it })
        PrimaryButton(if (listening.value) "停止感应" else "开始感应", enabled = adapter != null && activity != null, onClick = {
            if (listening.value) {
                // Failures while turning reader mode off are swallowed, and the button still
                // returns to "开始感应".
                runCatching { adapter?.disableReaderMode(activity) }
                listening.value = false
            } else {
                // Polls NFC-A, -B, -F and -V tags; no other reader flags are passed.
                val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
                runCatching {
                    // The callback reads writeMode and payload at tap time, so changing the toggle
                    // or the text while listening applies to the next tag.
                    adapter?.enableReaderMode(activity, { tag ->
                        box.text = nfcTag(tag, writeMode.value, payload.value); box.seq++
                    }, flags, null)
                    // Set only when enableReaderMode did not throw. On failure the error goes into
                    // the box and is shown like a tag result.
                    listening.value = true
                }.onFailure { e -> box.text = "开不了读卡模式：${e.message}"; box.seq++ }
            }
        })
        // The placeholder appears only while listening and before any result text has been shown.
        ResultBox(if (shown.value.isBlank() && listening.value) "把标签贴到手机背面…" else shown.value)
    }
}

/** 坏点检测：全屏纯色轮换加一档移动的 RGB 条纹；单指点换色，双指点退出。 */
@Composable
internal fun DeadPixelBody() {
    val ctx = LocalContext.current
    val immersive = remember { mutableStateOf(false) }
    val auto = remember { mutableStateOf(false) }
    val idx = remember { mutableIntStateOf(0) }
    val phase = remember { mutableFloatStateOf(0f) }
    val canWrite = remember { mutableStateOf(false) }
    val brightMsg = remember { mutableStateOf("") }
    // Indices 0 to 5 are solid colours, and index 6 (colors.size) is the stripe pattern, so total
    // is 7.
    val colors = listOf(Color.Red, Color.Green, Color.Blue, Color.White, Color.Black, Color.Gray)
    // 最后一档（下标 colors.size）是条纹
    val total = colors.size + 1
    LaunchedEffect(Unit) { deadPixelReadWriteSetting(ctx, canWrite) }
    // Keyed on both states: switching auto or entering or leaving full screen cancels the running
    // cycle and starts a new one.
    LaunchedEffect(auto.value, immersive.value) { deadPixelAutoCycle(total, auto, immersive, idx) }
    // Restarting on idx means stripe animation is driven again each time the pattern changes.
    LaunchedEffect(immersive.value, idx.intValue) { deadPixelStripeAnimation(colors.size, immersive, idx, phase) }
    Column {
        GroupCard {
            DeadPixelImmersiveRows(immersive, auto)
            DeadPixelBrightnessRow(ctx, canWrite, brightMsg)
        }
        ResultBox(brightMsg.value)
    }
    if (immersive.value) {
        // Dismissing the dialog, for example with back, clears immersive. usePlatformDefaultWidth
        // = false lets the canvas cover the full width.
        Dialog({ immersive.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            // pointerInput(Unit) installs the handler once; it still sees current values because
            // it reads the state holders rather than copies.
            Canvas(Modifier.fillMaxSize().pointerInput(Unit) { deadPixelPointerInput(total, immersive, idx) }) {
                val i = idx.intValue
                if (i < colors.size) drawRect(colors[i])
                else {
                    // 红绿蓝竖条，一个周期三条宽，phase 从 0 到 1 正好横移一个周期
                    val w = size.width / 12
                    // 16 stripes (k from -3 to 12), each width/12 wide; the three extra stripes on
                    // the left fill the gap as the pattern moves right. (k + 3) % 3 never goes
                    // negative. Example: width 1,200 and phase 0.5 put stripe k = 0 at x = (0 +
                    // 1.5) * 100 = 150.
                    for (k in -3..12) drawRect(
                        listOf(Color.Red, Color.Green, Color.Blue)[(k + 3) % 3],
                        Offset((k + phase.floatValue * 3) * w, 0f), Size(w, size.height),
                    )
                }
            }
        }
    }
}

/** 亮度：只改本窗口的亮度（离开时还原），下面接系统亮度和灰阶。 */
@Composable
internal fun BrightBody() {
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    val level = remember {
        // System brightness 0 to 255 is mapped to 0 to 1, so 128 gives about 0.502. A failed read
        // starts the slider at 0.5.
        mutableFloatStateOf(runCatching {
            Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
        }.getOrDefault(0.5f))
    }
    val note = remember { mutableStateOf("") }
    DisposableEffect(activity) {
        val w = activity?.window
        // The window's current override is captured before any change; with no window,
        // BRIGHTNESS_OVERRIDE_NONE is passed instead.
        BrightBodyRestoreBrightness(this, w, w?.attributes?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }
    // Runs again for every new slider value, which is how each change is applied.
    LaunchedEffect(level.floatValue) { brightBodyApplyBrightness(activity, note, level) }
    Column {
        SectionLabel("本窗口亮度")
        GroupCard { with(BrightBodyGroup(activity, level, note)) { content() } }
        ResultBox(note.value)
        BrightnessAndGrayscaleSection()
    }
}

/** 秒表（计次）和倒计时（闹钟到点，页面关了也响）。 */
@Composable
internal fun StopwatchBody() {
    val ctx = LocalContext.current
    val am = remember { ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager }
    val mode = remember { mutableIntStateOf(0) }
    val running = remember { mutableStateOf(false) }
    val base = remember { mutableLongStateOf(0L) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val laps = remember { mutableStateOf<List<Long>>(emptyList()) }
    val amount = remember { mutableStateOf("5") }
    val unit = remember { mutableIntStateOf(1) }
    val canNotify = remember { mutableStateOf(true) }
    val units = listOf("秒", "分钟", "小时")
    val seconds = (amount.value.toIntOrNull() ?: 0) * intArrayOf(1, 60, 3600)[unit.intValue]
    // 每半秒重组一次，让剩余秒数走起来
    rememberTicker(500)
    // Rounds up to whole seconds: 1,001 ms left gives (1,001 + 999) / 1,000 = 2 and exactly 1,000
    // ms gives 1. A past end time is clamped to 0.
    val left = ((Countdown.endWall - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0).toInt()
    LaunchedEffect(Unit) {
        StopwatchCountdownLoad(ctx).run()
        StopwatchNotifyCheck(ctx, canNotify).run()
    }
    LaunchedEffect(running.value) { StopwatchTicker(running, mode, base, elapsed).run() }
    Column {
        GroupCard { StopwatchControlsContent(units, left, seconds, mode, running, elapsed, laps, amount, unit) }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            if (mode.intValue == 0) {
                // When resuming, base is moved back by the time already counted, so base + elapsed
                // carries on. For example elapsed 4,000 at a clock of 10,000 sets base to 6,000.
                // elapsedRealtime keeps counting during deep sleep.
                PrimaryButton(if (running.value) "暂停" else "开始", Modifier.weight(1f), onClick = {
                    if (!running.value) base.longValue = SystemClock.elapsedRealtime() - elapsed.longValue
                    running.value = !running.value
                })
                Spacer(Modifier.width(12.dp))
                // Laps are stored newest first. Reset clears them, and it is reachable only while
                // paused.
                PrimaryButton(if (running.value) "计次" else "复位", Modifier.weight(1f), secondary = true, onClick = {
                    if (running.value) laps.value = listOf(elapsed.longValue) + laps.value
                    else { elapsed.longValue = 0L; laps.value = emptyList() }
                })
            } else if (Countdown.running()) {
                PrimaryButton("取消倒计时", destructive = true, onClick = { Countdown.cancel(ctx) })
            } else {
                PrimaryButton("开始倒计时", enabled = seconds > 0, onClick = { Countdown.start(ctx, seconds.toLong()) })
            }
        }
        if (mode.intValue == 0 && laps.value.isNotEmpty()) GroupCard { LapsContent(laps) }
        // canScheduleExact is evaluated during composition, so the half-second ticker also
        // refreshes this warning. Both warnings appear only in countdown mode.
        if (mode.intValue != 0 && (!canNotify.value || !SystemTools2.canScheduleExact(am))) GroupCard {
            if (!canNotify.value) NotificationPermissionContent(activity = ctx as? Activity)
            if (!SystemTools2.canScheduleExact(am)) ExactAlarmContent(ctx)
        }
    }
}

/** 提醒事项：几分钟后发一条通知；列表存盘，应用划掉也还在。 */
@Composable
internal fun ReminderBody() {
    val ctx = LocalContext.current
    val am = remember { ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager }
    val title = remember { mutableStateOf("") }
    val afterMin = remember { mutableStateOf("10") }
    val pending = remember { mutableStateListOf<SystemTools2.Reminder>() }
    val msg = remember { mutableStateOf("") }
    val exactAllowed = remember { mutableStateOf(true) }
    val canNotify = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Preferences are read on IO, and the list is filled back on the effect's main-thread
        // context.
        pending.addAll(withContext(Dispatchers.IO) { SystemTools2.loadReminders(ctx) })
        watchReminderPermissions(am, exactAllowed, ctx, canNotify)
    }
    Column {
        GroupCard { with(ReminderFieldsContent(title, afterMin)) { invoke() } }
        PrimaryButton("定提醒", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), onClick = {
            val min = afterMin.value.trim().toIntOrNull()
            msg.value = when {
                title.value.isBlank() -> "先写个标题。"
                min == null || min !in 1..1440 -> "分钟数要是 1 到 1440 的整数。"
                else -> {
                    // Example: min = 10 schedules at now + 600,000 ms. The title is trimmed before
                    // it is stored.
                    val r = SystemTools2.addReminder(ctx, am, title.value.trim(), System.currentTimeMillis() + min * 60_000L)
                    // Appended unsorted, so a new reminder goes to the end of the list whatever
                    // its time; sorting happens only in loadReminders.
                    pending.add(r)
                    "已定好「${r.title}」，${SystemTools2.stamp(r.atMillis)} 提醒" + if (r.exact) "。" else "（不是精确闹钟，可能晚半分钟）。"
                }
            }
        })
        if (!exactAllowed.value || !canNotify.value) GroupCard {
            if (!exactAllowed.value) ExactAlarmContent(ctx)
            if (!canNotify.value) NotificationPermissionContent(activity = ctx as? Activity)
        }
        ResultBox(msg.value)
        SectionLabel("我的提醒")
        GroupCard { with(ReminderListContent(pending, ctx, am, msg)) { invoke() } }
    }
}

/** 通知使用权：本应用有没有被放行，还有哪些别的监听服务被放行了。 */
@Composable
internal fun NotifBody() {
    val ctx = LocalContext.current
    val self = remember { mutableStateOf(false) }
    val others = remember { mutableStateOf<List<String>>(emptyList()) }
    val err = remember { mutableStateOf("") }
    // 从系统授权页回来要能看到变化，所以隔两秒重读一次
    LaunchedEffect(Unit) { while (true) { loadNotifState(ctx, self, others, err); delay(2000) } }
    Column {
        // 两张卡是实现了组合函数类型的类，直接按类调用（经函数接口转一手会找不到组合版的 invoke）
        GroupCard { NotifGrantCard(ctx, self, err)(this) }
        SectionLabel("别的已授权监听服务")
        GroupCard { NotifOthersList(others)(this) }
        ResultBox(err.value)
    }
}

/** 传感器清单：名字、类型、量程、功耗。 */
@Composable
internal fun SensorListBody() {
    val ctx = LocalContext.current
    // Read once per composition lifetime; a missing SensorManager gives an empty list and the
    // message below.
    val items = remember {
        (ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.getSensorList(Sensor.TYPE_ALL).orEmpty()
    }
    if (items.isEmpty()) ResultBox("这台设备没报告任何传感器。")
    else Column {
        SectionLabel("共 ${items.size} 个")
        GroupCard { SensorRows(items) }
    }
}
