/*
 * Builds the file-lock screen, where the user picks one media file and a passphrase, seals the
 * file into a vault folder, and can later decrypt or delete vault entries. The page keeps the
 * picked source, the passphrase, the vault listing and the selected vault file as remembered
 * state. It hands these holders to helper composables and actions, which read and update them. The
 * same passphrase field feeds both sealing and decrypting, so the text must be typed again to
 * restore a file.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker

import java.io.File

@Composable
fun FileLockPage() {
    val ctx = LocalContext.current
    // Null until the picker returns. The picker callback ignores its first argument and keeps only
    // the media info.
    val src = remember { mutableStateOf<MediaInfo?>(null) }
    val pass = remember { mutableStateOf("") }
    // The vault listing is read once when the page first composes; encryptVault and deleteVault
    // receive this state so they can refresh it after changing files.
    val vault = remember { mutableStateOf(SecureTools2.Store.list(ctx, "vault", ".njlock")) }
    // Set from the vault list. While it is null, the decrypt and delete actions are hidden.
    val sel = remember { mutableStateOf<File?>(null) }
    val pick = rememberMediaPicker { _, info -> src.value = info }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionLabel("加锁")
        GroupCard { with(PasswordFieldContent(pick, src, pass)) { invoke() } }
        // Encryption stays disabled until a source is picked and the passphrase is non-empty.
        SecureTools2.Action(
            "加密并收进保险库", canGo = src.value != null && pass.value.isNotEmpty(),
            run = { SealPickedFile(ctx, src, pass, vault)() })

        // The total size sums File.length() over the current listing, so it reflects the last
        // refresh rather than the disk.
        SectionLabel("保险库", "${vault.value.size} 个文件 · " +
            TimeFormat.bytes(vault.value.sumOf { it.length() }))
        // The list composable receives the selection holder, which is how tapping a row makes the
        // actions below appear.
        GroupCard { with(VaultListContent(vault, sel)) { Content() } }
        // Decrypt and delete appear only while a vault file is selected, and both act on that
        // captured file.
        sel.value?.let { picked ->
            SecureTools2.Action(
                "解密还原（导出到下载目录）",
                errorPrefix = { "解不开：" + (it.message ?: "口令不对，或密文被改过（GCM 会校验完整性）") },
                run = { decryptInBackground(picked, ctx, pass) })
            // Deletion gets the vault listing and the selection holder along with the captured
            // file, so it can update both after wiping.
            SecureTools2.Action(
                "安全删除这个密文", destructive = true,
                errorPrefix = { "删除失败：${it.message}" },
                run = { wipeAndRefresh(ctx, picked, vault, sel) })
        }

        ResultBox(
            "失口令 = 失数据：这里没有备份口令、没有找回邮箱、也没有后门。" +
            "密文格式是 NJENC1 魔数 + 盐 + 迭代次数 + IV + GCM 密文，" +
            "改一个字节都会在解密时被完整性校验发现。")
    }
}
