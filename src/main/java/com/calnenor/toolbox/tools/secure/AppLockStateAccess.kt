/*
 * Groups plain getters and setters over the MutableState holders used by the app-lock page. Each
 * takes the state object and only reads or writes its value, so callers keep owning the state.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.MutableState

/** 应用锁定页各状态的读写：口令、超时、就绪、已锁、防截屏开关。 */
internal object AppLockStateAccess {
    fun isReady(ready: MutableState<Boolean>): Boolean = ready.value
    fun setReady(ready: MutableState<Boolean>, z: Boolean) { ready.value = z }
    fun getPass(pass: MutableState<String>): String = pass.value
    fun setPass(pass: MutableState<String>, s: String) { pass.value = s }
    fun getTimeout(timeout: MutableState<String>): String = timeout.value
    fun setTimeout(timeout: MutableState<String>, s: String) { timeout.value = s }
    fun setLockedNow(lockedNow: MutableState<Boolean>, z: Boolean) { lockedNow.value = z }
    fun isFlagSecure(flag: MutableState<Boolean>): Boolean = flag.value
    fun setFlagSecure(flag: MutableState<Boolean>, z: Boolean) { flag.value = z }
}
