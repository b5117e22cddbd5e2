package com.calnenor.toolbox.tools.secure

/** 覆写随机字节 + 清零 + 删除，返回回收字节数（后台调用）。 */
internal suspend fun wipeShot(shot: SecureTools2.PrivateShot): Long =
    SecureTools2.SecureCrypto.wipeFile(shot.file)
