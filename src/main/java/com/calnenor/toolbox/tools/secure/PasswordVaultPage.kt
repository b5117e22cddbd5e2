/*
 * Implements a local password vault screen with two modes chosen by opened. The locked mode
 * unlocks or creates the encrypted vault with a master password. The unlocked mode has an entry
 * form, a password generator, a searchable list and a per-entry detail card. The decrypted entries
 * and the master password exist only in remembered state while opened is true. Every add or delete
 * builds a new list, saves that whole list under master, and only then assigns it to entries.
 * Strength grades for generated, listed and detailed passwords all come from
 * SecureTools2.strengthOf.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.AppTextField
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.ResultKv

/**
 * 本地密码库：整库加密存在 filesDir/pwd/vault.njp，改任何一条都会重新加密全库。
 * 强度评估用熵位数分级，只衡量随机性。
 */
@Composable
internal fun PasswordVaultPage() {
    val ctx = LocalContext.current
    // Kept after unlocking because every save re-encrypts the vault with this same text.
    var master by remember { mutableStateOf("") }
    var opened by remember { mutableStateOf(false) }
    // Always replaced by assigning a new list, never changed in place, so each change triggers
    // recomposition.
    var entries by remember { mutableStateOf(listOf<SecureTools2.PwEntry>()) }
    // The search text survives opening and closing the detail card, but relocking clears it.
    var query by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // Held as text so the field shows exactly what was typed. It is not parsed on this screen.
    var genLen by remember { mutableStateOf("20") }
    var genUpper by remember { mutableStateOf(true) }
    var genDigit by remember { mutableStateOf(true) }
    var genSymbol by remember { mutableStateOf(true) }
    // Also the fallback password when saving, which is why both a save and a relock clear it.
    var gen by remember { mutableStateOf("") }
    // The new-entry form lives outside the mode branches. A half-filled form therefore survives
    // opening an entry and relocking, since neither action clears these fields.
    var nSite by remember { mutableStateOf("") }
    var nUser by remember { mutableStateOf("") }
    var nPass by remember { mutableStateOf("") }
    var nNote by remember { mutableStateOf("") }
    // detail and detailIdx are always set and cleared together: the entry being shown and its
    // position in entries, with -1 meaning none.
    var detail by remember { mutableStateOf<SecureTools2.PwEntry?>(null) }
    var detailIdx by remember { mutableStateOf(-1) }
    // Checked once at first composition. Creating a vault sets it true here rather than checking
    // the file again.
    var exists by remember { mutableStateOf(SecureTools2.PwVault.file(ctx).exists()) }

    // The result boxes after the if/else are shown in both the locked and the unlocked mode.
    Column(horizontalAlignment = Alignment.Start) {
        if (!opened) {
            // The subtitle tells the user whether unlocking or creating applies, based on the
            // exists flag.
            SectionLabel("主口令", if (exists) "已有一个库：pwd/vault.njp" else "还没有库，创建后只写在本机")
            GroupCard {
                AppTextField("主口令", master, { master = it }, password = true, modifier = Modifier.fillMaxWidth())
            }
            // The unlock action appears only when a vault file existed at first composition. It is
            // enabled once any master password is typed.
            if (exists) SecureTools2.Action("解锁", master.isNotEmpty()) {
                // The list comes only from decrypting the file with the typed master password. The
                // screen opens only if load returns.
                entries = SecureTools2.PwVault.load(ctx, master) ?: error("口令不对（或库被改过，GCM 完整性校验没通过）。")
                opened = true
                "已解锁。"
            }
            // With an existing vault this writes an empty list under the newly typed master
            // password, replacing every stored entry.
            SecureTools2.Action(if (exists) "换个口令重建空库" else "创建密码库", master.isNotEmpty(), exists) {
                // entries is cleared before save runs, but exists and opened flip only after save
                // returns. A failed save therefore leaves the lock screen in place.
                entries = emptyList(); SecureTools2.PwVault.save(ctx, master, entries)
                exists = true; opened = true
                "库已创建。下一步每次改动都重新加密一次整库。"
            }
        } else {
            // The detail card shows only while detailIdx still points into entries. Otherwise the
            // list view below is shown, so a stale index after a delete or relock can never reach
            // removeAt.
            detail?.takeIf { detailIdx in entries.indices }?.let { d ->
                val (bits, grade) = SecureTools2.strengthOf(d.pass)
                GroupCard {
                    Text(d.site, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                    ResultKv("用户名", d.user)
                    // Only the password row offers a copy action.
                    ResultKv("密码", d.pass, copyLabel = "密码")
                    ResultKv("备注", d.note.ifEmpty { "-" })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.clip(RoundedCornerShape(3.dp))
                            .background(MaterialTheme.colorScheme.onSurface.copy(0.08f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)) {
                            Text(grade, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(0.85f))
                        }
                        Spacer(Modifier.width(8.dp))
                        Text("$bits bits", fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                SecureTools2.Action("删除这一条", secondary = true,
                    onError = { "删除失败：${it.message}" }) {
                    // detailIdx is the entry's position in the whole vault, not in the filtered
                    // list. Removing by it deletes the entry that was opened, even while a search
                    // filter is active.
                    val a = entries.toMutableList().apply { removeAt(detailIdx) }
                    // The vault is written before state changes. If save throws, entries, detail
                    // and detailIdx keep their old values, the screen still matches the last
                    // successful write, and onError shows the message.
                    SecureTools2.PwVault.save(ctx, master, a)
                    // Setting detailIdx to -1 returns the screen to the list view, because -1 is
                    // never within entries.indices.
                    entries = a; detail = null; detailIdx = -1
                    "已删除并重新加密。"
                }
                // Leaving the card only clears the selection. The entries and the vault file are
                // untouched.
                PrimaryButton("返回列表", secondary = true) { detail = null; detailIdx = -1 }
            } ?: run {
                // The form fields keep their text until a successful save clears them.
                SectionLabel("新增一条")
                GroupCard {
                    AppTextField("网站/应用", nSite, { nSite = it }, placeholder = "example.com", modifier = Modifier.fillMaxWidth())
                    AppTextField("用户名/账号", nUser, { nUser = it }, placeholder = "可留空", modifier = Modifier.fillMaxWidth())
                    AppTextField("密码", nPass, { nPass = it }, placeholder = "可留空，自己生成一条", password = true, modifier = Modifier.fillMaxWidth())
                    AppTextField("备注", nNote, { nNote = it }, placeholder = "可留空", modifier = Modifier.fillMaxWidth())
                }
                // The preview card appears only after a password is generated, and it disappears
                // when a save clears gen.
                if (gen.isNotEmpty()) {
                    // The grade here reflects only length and character set, so it is meaningful
                    // for generated passwords rather than typed ones.
                    val (bits, grade) = SecureTools2.strengthOf(gen)
                    GroupCard {
                        Text("生成结果", fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // weight(1f) gives the generated text the remaining width, so the grade
                        // badge stays at the end of the row.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(gen, fontFamily = FontFamily.Monospace, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f))
                            Box(Modifier.clip(RoundedCornerShape(3.dp))
                                .background(MaterialTheme.colorScheme.onSurface.copy(0.08f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)) {
                                Text(grade, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(0.85f))
                            }
                        }
                        Text("$bits bits", fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                GroupCard {
                    Text("生成器", fontSize = 10.5.sp)
                    AppTextField("长度", genLen, { genLen = it }, modifier = Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each chip flips one flag that is passed straight to genPassword.
                        FilterChip(selected = genUpper, onClick = { genUpper = !genUpper }, label = { Text("A-Z") })
                        FilterChip(selected = genDigit, onClick = { genDigit = !genDigit }, label = { Text("0-9") })
                        FilterChip(selected = genSymbol, onClick = { genSymbol = !genSymbol }, label = { Text("符号") })
                    }
                }
                // Generation runs directly in the click handler and does not touch the vault file.
                PrimaryButton("生成密码") {
                    // The length field is passed through as typed text; genPassword handles
                    // parsing it.
                    gen = SecureTools2.genPassword(genLen, genUpper, genDigit, genSymbol)
                    // Nothing else on this screen clears msg, so this note stays after saving and
                    // relocking.
                    msg = "逐位由 java.security.SecureRandom 从所选字符集里取。"
                }
                // No enabled condition is passed here, so validation happens inside the action,
                // where require reports a blank site.
                SecureTools2.Action("保存这一条") {
                    // require throws IllegalArgumentException carrying this text, and nothing is
                    // written. Only the site is mandatory; user, password and note may be empty.
                    require(nSite.isNotBlank()) { "网站不能留空。" }
                    // An empty password field falls back to the last generated password. If both
                    // are empty, the entry is stored with an empty password.
                    val a = entries + SecureTools2.PwEntry(site = nSite, user = nUser,
                        pass = nPass.ifEmpty { gen }, note = nNote)
                    // Same order as delete: the whole list is re-encrypted and written first, and
                    // the form is cleared only after the save succeeds.
                    SecureTools2.PwVault.save(ctx, master, a)
                    entries = a
                    // gen is cleared as well, so the next entry cannot silently reuse the same
                    // generated password.
                    nSite = ""; nUser = ""; nPass = ""; nNote = ""; gen = ""
                    "已保存，整库已重新加密写回磁盘。"
                }
                // The count covers all entries. The 筛选中 marker only signals that the list below
                // may be shorter.
                SectionLabel("已有 ${entries.size} 条", if (query.isNotBlank()) "筛选中" else null)
                GroupCard {
                    // Matching is a case-insensitive substring test on site or user. Notes and
                    // passwords are not searched.
                    AppTextField("搜索", query, { query = it }, placeholder = "按网站或用户名筛选", modifier = Modifier.fillMaxWidth())
                }
                // 保留每条在整库里的下标，点开详情时按它定位
                val filtered = entries.mapIndexed { i, e -> i to e }.filter { (_, e) ->
                    query.isBlank() || e.site.contains(query, ignoreCase = true) || e.user.contains(query, ignoreCase = true)
                }
                GroupCard {
                    // This text also appears when entries exist but none match the query.
                    if (filtered.isEmpty()) Text("还什么都没存。", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else filtered.forEachIndexed { n, (i, e) ->
                        if (n > 0) HorizontalDivider()
                        // A tap stores the whole-vault index i, not the filtered position n, and
                        // the detail card's delete relies on that index.
                        Row(Modifier.fillMaxWidth().clickable {
                            detail = e
                            detailIdx = i
                        }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets the text column take the width left over after the
                            // spacer and the bar.
                            Column(Modifier.weight(1f)) {
                                Text(e.site, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                                // The bit count is truncated to a whole number here. The detail
                                // card shows the unrounded value.
                                Text(e.user + " · " + SecureTools2.strengthOf(e.pass).let { it.first.toInt().toString() + " bits" },
                                    fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Spacer(Modifier.width(8.dp))
                            // A fixed grey bar whose width does not change with the entry's
                            // strength.
                            Box(Modifier.width(40.dp).height(12.dp).clip(RoundedCornerShape(1.dp))
                                .background(MaterialTheme.colorScheme.onSurface.copy(0.18f)))
                        }
                    }
                }
                PrimaryButton("重新上锁", secondary = true) {
                    // Relocking drops the master password, the decrypted entries and any generated
                    // password from state. Unlocking again requires the master password and a
                    // fresh load.
                    opened = false; master = ""; entries = emptyList(); detail = null; detailIdx = -1; query = ""; gen = ""
                }
            }
        }

        // Shows the last generator note. It persists across locking and unlocking.
        if (msg.isNotEmpty()) ResultBox(msg)
        // Worked example of the formula: 12 characters from a 26-letter set give 12 × log2(26) ≈
        // 12 × 4.70 ≈ 56 bits, graded 中 (40–60).
        ResultBox("""
强度用熵位估：长度 × log2(字符集)。分级 <40 弱 / 40–60 中 / 60–80 强 / ≥80 极强。它只衡量随机性，手打的口令即使字符够多，实际熵也远低于这个数。
整库加密存在 filesDir/pwd/vault.njp，改任何一条都会重新加密全库。复制出去的密码不会自己消失，60 秒自动清空由「剪贴板自动清理」负责，而那条只在这些工具页停留期间生效。
""".trim())
    }
}
