package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

/** 解锁当前口令对应的全部私密截图（后台调用）。 */
internal suspend fun loadShotsForPass(
    context: Context,
    pass: MutableState<String>,
) = SecureTools2.loadShots(context, SecureToolsComposable.passText(pass))
