/*
 * Plain accessors over MutableState holders for the private album and password vault screens. Each
 * setter only assigns value, so readers of that state recompose, and no copying or validation
 * happens here.
 */
package com.calnenor.toolbox.tools.secure

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** 私密相册页各状态的读写。 */
internal object SecureToolsComposable {
    fun passText(pass: MutableState<String>): String = pass.value
    fun setShots(shots: MutableState<List<SecureTools2.PrivateShot>>, v: List<SecureTools2.PrivateShot>) { shots.value = v }
    fun setFailed(failed: MutableState<Int>, v: Int) { failed.value = v }
    fun setViewing(viewing: MutableState<SecureTools2.PrivateShot?>, v: SecureTools2.PrivateShot?) { viewing.value = v }
    fun setFull(full: MutableState<Bitmap?>, v: Bitmap?) { full.value = v }
}

/** 密码库页用的状态读写。 */
internal fun <T> read(state: MutableState<T>): T = state.value

internal fun <T> write(state: MutableState<T>, value: T) { state.value = value }
