package com.calnenor.toolbox.tools.play

import android.Manifest
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.ResultBox

/**
 * 娱乐工具（二）。
 */
object FunTools2 {
    /* ── 手机壁纸 ── */

    @Composable fun WallpaperBody() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Android 13 (API 33) split storage access, so newer versions ask for READ_MEDIA_IMAGES
        // and older ones for READ_EXTERNAL_STORAGE.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE

        // Starts false and is only replaced by loadAlbum's result, so the UI reads as unauthorised
        // until that first call returns.
        var granted by remember { mutableStateOf(false) }
        // -1 表示还在数
        var total   by remember { mutableIntStateOf(-1) }

        // These are kept as State objects rather than delegated vars so the helpers can write into
        // them; remember holds them across recompositions only.
        val current = remember { mutableStateOf<Bitmap?>(null) }
        val name    = remember { mutableStateOf("") }
        val msg     = remember { mutableStateOf("") }

        val ask = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { ok ->
            onPermissionResult(scope, granted, msg, ctx, total, ok)
        }

        // Keyed on Unit, so this runs once when the body enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { granted = loadAlbum(ctx, perm, granted, total) }

        Column {
            SectionLabel(
                "相册",
                when {
                    // The grant check comes first, so a -1 count without permission shows "还没授权"
                    // rather than "正在数".
                    !granted    -> "还没授权"
                    total < 0   -> "正在数"
                    else        -> "$total 张图"
                }
            )

            GroupCard {
                albumContent(ask, perm, granted)
            }

            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Box(Modifier.weight(1f)) {
                    // total != 0 still enables the button at -1, while counting is in progress;
                    // only a confirmed empty album disables it.
                    PrimaryButton(
                        "换一张",
                        onClick = { nextWallpaper(scope, msg, ctx, current, name) },
                        enabled = granted && total != 0,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // Setting is possible only after a bitmap has been picked.
                    PrimaryButton(
                        "设为壁纸",
                        onClick = { setWallpaper(scope, current, msg, ctx) },
                        enabled = current.value != null,
                        prominent = true,
                    )
                }
            }

            // Read into a local so the null check smart-casts the value for the rest of this
            // block.
            val img = current.value
            if (img != null) {
                Box(
                    Modifier.fillMaxWidth().height(320.dp).padding(horizontal = 16.dp)
                        .background(tokens().card),
                ) {
                    // Crop fills the fixed 320dp box, so the preview may cut edges; the caption
                    // below gives the full pixel size.
                    Image(
                        bitmap = img.asImageBitmap(),
                        contentDescription = "壁纸预览",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${name.value}　${img.width}×${img.height}",
                    color = tokens().secondaryLabel,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(10.dp))
            }

            // Requires granted and exactly 0, so neither the unauthorised state nor the -1
            // counting state shows this.
            if (granted && total == 0) {
                ResultBox("相册里一张图片都没有。先拍一张或存几张图进来再回来。")
            }

            // An empty message means there is nothing to report, so no box is drawn.
            if (msg.value.isNotEmpty()) ResultBox(msg.value)

            ResultBox(
                "只做三件事：数一下有几张、随机取一张、按屏幕比例居中裁切后交给 WallpaperManager。" +
                    "原图不改动、不复制、不上传，也不会删。\n" +
                    "桌面与锁屏在系统里是两个位置，这里只能设桌面那一张；个别 ROM 会拦第三方换壁纸，失败原因会写在上面。"
            )
        }
    }

}
