package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.MutableState

/** 应用锁定页各状态的读写：口令、超时、就绪、已锁、防截屏开关。 */
internal object SecureTools2Lambda5 {
    fun invokeLambda1(ready: MutableState<Boolean>): Boolean = ready.value
    fun invokeLambda2(ready: MutableState<Boolean>, z: Boolean) { ready.value = z }
    fun invokeLambda4(pass: MutableState<String>): String = pass.value
    fun invokeLambda5(pass: MutableState<String>, s: String) { pass.value = s }
    fun invokeLambda7(timeout: MutableState<String>): String = timeout.value
    fun invokeLambda8(timeout: MutableState<String>, s: String) { timeout.value = s }
    fun invokeLambda11(lockedNow: MutableState<Boolean>, z: Boolean) { lockedNow.value = z }
    fun invokeLambda13(flag: MutableState<Boolean>): Boolean = flag.value
    fun invokeLambda14(flag: MutableState<Boolean>, z: Boolean) { flag.value = z }
}
