/*
 * Runs SecureCrypto.wipeFile on the IO dispatcher and returns its Long result, which callers
 * format as reclaimed bytes.
 */
package com.calnenor.toolbox.tools.secure

import com.calnenor.toolbox.tools.secure.SecureTools2.SecureCrypto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun wipeInBackground(file: File): Long = withContext(Dispatchers.IO) {
    SecureCrypto.wipeFile(file)
}
