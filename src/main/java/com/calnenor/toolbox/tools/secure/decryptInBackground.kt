/*
 * Runs the decrypt-and-export of a vault file on the IO dispatcher, returning its status message
 * or letting its exception propagate.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptInBackground(file: File, context: Context, pass: MutableState<String>): String =
    withContext(Dispatchers.IO) {
        decryptToDownloads(file, context, pass)
    }
