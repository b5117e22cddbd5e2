/*
 * Checks on the IO dispatcher whether the app may write system settings, storing false if the
 * check throws.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deadPixelReadWriteSetting(
  ctx: Context,
  canWrite: MutableState<Boolean>
) {
  val r = withContext(Dispatchers.IO) {
    runCatching { Settings.System.canWrite(ctx) }.getOrDefault(false)
  }
  // Runs after withContext returns, back on the caller's dispatcher.
  SystemTools2.setCanWrite(canWrite, r)
}
