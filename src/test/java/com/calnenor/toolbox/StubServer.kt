/*
 * Starts the local stub server once per JVM and gives its address to the app through a system
 * property.
 */
package com.calnenor.toolbox

import java.io.File

/**
 * 测试用：起一次 stubs/server.py（端口 0，由它报出实际端口），并设好 `calnenor.stub`，
 * 让 net.Api 的请求都落到本机替身上。同一 JVM 内只起一个，JVM 退出时关掉。
 */
object StubServer {
    /**
     * lazy makes the launch happen on first access only. The first stdout line carries the address
     * after "on ", and stderr goes to the test output.
     */
    val base: String by lazy {
        val script = File(System.getProperty("basedir") ?: ".", "stubs/server.py")
        val p = ProcessBuilder("python3", script.absolutePath, "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // If the script exits without printing a line, the start fails here.
        val line = p.inputStream.bufferedReader().readLine() ?: error("stubs/server.py 没起来")
        line.substringAfter("on ").trim()
    }

    /** 启动（若未启动）并把 Api 指过去；返回替身地址。 */
    fun start(): String = base.also { System.setProperty("calnenor.stub", it) }
}
