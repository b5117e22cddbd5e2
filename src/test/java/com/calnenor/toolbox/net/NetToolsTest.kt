/*
 * Drives the network and developer tools through ToolDriver against a local stub HTTP server and
 * checks each result by polling the page's visible text for an expected fragment. The stub's base
 * URL comes from StubServer.start() when the test instance is built. restore() writes it back to
 * the "calnenor.stub" system property after every test, because one test points that property at a
 * closed port. check is the shared path: it runs a tool with the typed values, then polls the page
 * text until the fragment shows up or its tries run out.
 */
package com.calnenor.toolbox.net

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.StubServer
import com.calnenor.toolbox.ToolDriver
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The network and developer tools, opened from the registry and run against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class NetToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val d = ToolDriver(rule)
    private val base = StubServer.start()
    private val port = base.substringAfterLast(':')

    /**
     * Without this, a test that redirected the property would leave later tests pointing at a
     * refused port.
     */
    @After fun restore() { System.setProperty("calnenor.stub", base) }

    /** Runs tool [id] with [values] in its text fields and waits for [expect] among the page's texts. */
    private fun check(id: String, button: String, expect: String, vararg values: String?) {
        // Values fill the tool's text fields in order, and a null entry is allowed by the vararg
        // type.
        d.run(id, button, *values)
        var seen = ""
        // 150 polls with a 100 ms sleep each give about 15 s, plus the idle waits.
        repeat(150) {
            rule.waitForIdle()
            seen = d.texts().joinToString("\n")
            // This is a non-local return out of the inline repeat lambda, so it leaves check and
            // skips fail.
            if (expect in seen) return
            Thread.sleep(100)
        }
        // Reached only when every poll missed; the message carries the last text snapshot for
        // diagnosis.
        fail("$id: expected \"$expect\" in\n$seen")
    }

    @Test fun netToolsAnswerFromWhatWasTyped() {
        check("net.ip", "查询", "城市　Nanjing", "114.114.114.114")
        check("net.weather", "查询当前天气", "°C，风速", "31.23", "121.47")
        check("net.rate", "换算", "100.00 USD = 719.32 CNY", "USD", "CNY", "100")
        check("net.translate", "翻译", "译文　hello world", "你好世界")
        check("net.holiday", "查询", "国庆节\n类型　法定节假日\n倍数　3倍工资\n放假　是", "2026-10-01")
        check("net.qr", "生成二维码图片", "已生成", "https://example.com")
        check("net.flight", "询问", "上海(SHA) → 东京(TYO)", "12月上海飞东京往返")
        check("net.ai", "提问", "你问的是：「天为什么是蓝的」", "天为什么是蓝的")
    }

    @Test fun devToolsWorkAgainstStubsAndLocalAddresses() {
        check("net.dns", "查询", "→ 192.0.2.10", "example.com")
        check("net.ipinfo", "查询", "Mountain View", "8.8.8.8")
        check("net.http", "查询", "状态　200", "$base/dns.google/resolve?name=localhost&type=A")
        check("net.port", "查询", "$port　开放", "127.0.0.1", port)
        check("net.ping", "查询", "均值", "127.0.0.1", port)
        check("net.speed", "查询", "下载", "$base/api.qrserver.com/v1/create-qr-code/?size=900x900&data=x", "1")
        // No values are typed, so the tool runs on whatever its fields already hold.
        check("net.apidiff", "执行", "+ 只在 B：\$.data.tag")
        // The password "p;w" must appear with its ';' escaped as "\;" in the generated payload.
        check("net.qrwifi", "生成", "WIFI:T:WPA;S:Home;P:p\\;w;H:false;;", "Home", "p;w")
    }

    @Test fun speedTestReportsTheBytesItReadOverItsTime() {
        // A 12 s stand-in WAV, 375 KiB, computed as it is asked for.
        check("net.speed", "查询", "MB/s", "$base/api.i-meto.com/meting/audio/netease/1001.wav", "1")
        val out = d.texts().joinToString("\n")
        // The !! fails the test outright if the report line is missing.
        val (kb, secs) = Regex("下载　([\\d.]+) KB　用时 ([\\d.]+) s").find(out)!!.destructured
        val mbs = Regex("([\\d.]+) MB/s").find(out)!!.groupValues[1].toDouble()
        // The tolerance is a quarter of the shown rate; e.g. 375 KB in 0.5 s gives 0.73 MB/s,
        // accepted within ±0.18.
        assertEquals(kb.toDouble() / 1024 / secs.toDouble(), mbs, mbs / 4)
    }

    @Test fun badInputAndUnreachableServerGiveTheToolsMessage() {
        check("net.holiday", "查询", "HTTP 400", "2026-13-45")
        check("net.rate", "换算", "HTTP 404", "USD", "XYZ", "1")
        check("net.translate", "翻译", "先输入要翻译的内容", "   ")
        check("net.ai", "提问", "先输入问题", "")
        check("net.dns", "查询", "填个域名", "")
        // Binding port 0 picks a free port, and use closes the socket, so the port has no listener
        // and connecting to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // This holds for the rest of this test only; restore() resets it afterwards.
        System.setProperty("calnenor.stub", "http://127.0.0.1:$closed")
        check("net.ip", "查询", "Connection refused", "8.8.8.8")
    }
}
