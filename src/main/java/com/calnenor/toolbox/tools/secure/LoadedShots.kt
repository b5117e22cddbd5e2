/*
 * Loads the private shots by passing the passphrase's current value to SecureTools2.loadShots.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.load(context: Context, pass: MutableState<String>) = SecureTools2.loadShots(context, pass.value)
