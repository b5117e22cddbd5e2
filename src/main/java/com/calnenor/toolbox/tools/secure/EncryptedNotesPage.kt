/*
 * Lets the user unlock, browse, create, edit and delete password-encrypted notes stored locally
 * through SecureTools2. The password typed in the locked view stays in state and is passed to
 * every note call. unlocked switches between the locked view and the unlocked one, and editing
 * chooses between the list and the editor. Each action reads a Result: success updates notes,
 * fails and total, and failure only changes fails and sometimes the list.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox

/** 安全工具-二：本地口令加密备忘录。 */
@Composable
fun EncryptedNotesPage() {
    val ctx = LocalContext.current
    // The password stays in state for the whole session and is passed to every add, edit and
    // delete call.
    val passwordS = remember { mutableStateOf("") }
    // Each "S" state is kept as an object for the child composables and also read here through a
    // delegated var. Both name the same value, so they never disagree.
    var password by passwordS
    val unlockedS = remember { mutableStateOf(false) }
    var unlocked by unlockedS
    val notesS = remember { mutableStateOf(listOf<SecureTools2.Note>()) }
    var notes by notesS
    // Counted once when first composed; the actions below keep it up to date.
    var total by remember { mutableStateOf(SecureTools2.Store.list(ctx, "notes", ".njson").size) }
    // A non-null value swaps the unlocked list for the editor of that note.
    val editingS = remember { mutableStateOf<SecureTools2.Note?>(null) }
    var editing by editingS
    // eTitleS and eBodyS go to both NotesColumnContent and EditFields, and their values are what
    // the save button writes.
    val eTitleS = remember { mutableStateOf("") }
    var eTitle by eTitleS
    val eBodyS = remember { mutableStateOf("") }
    var eBody by eBodyS
    // Counts failed operations since the last success.
    val failsS = remember { mutableStateOf(0) }
    var fails by failsS

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!unlocked) {
            // The subtitle shows total, which counts files, not decrypted notes.
            SectionLabel("口令", "本机共 ${total} 条密文笔记")
            GroupCard {
                // PassField gets the password state object itself.
                PassField(passwordS)
            }
            // Unlocking needs a non-empty password and at least one stored note, since with zero
            // files there is nothing to try the password against.
            SecureTools2.Action("解锁", enabled = password.isNotEmpty() && total > 0) {
                // unlock returns a Result whose success value is the decrypted note list.
                val r = SecureTools2.unlock(ctx, password)
                // A failed unlock clears the list so notes from an earlier password are not left
                // showing, and bumps the failure count; success resets it to 0.
                if (r.isSuccess) { notes = r.getOrDefault(emptyList()); unlocked = true; fails = 0 }
                else { fails++; notes = emptyList() }
            }
            // Creating a note with the typed password also unlocks the screen; a failure only
            // counts toward fails when there are existing notes.
            SecureTools2.Action("用这个口令新建一条", enabled = password.isNotEmpty(), tonal = true) {
                val r = SecureTools2.addNote(ctx, password, "新笔记", "")
                if (r.isSuccess) {
                    notes = r.getOrDefault(notes); unlocked = true; fails = 0
                    // The total is recounted from the ".njson" files rather than incremented, so
                    // it matches what is on disk.
                    total = SecureTools2.Store.list(ctx, "notes", ".njson").size
                }
                else if (total > 0) fails++
            }
        } else {
            GroupCard {
                // UnlockedSettingRow receives the state objects for notes, fails, unlocked,
                // editing and password, not copies of their values.
                UnlockedSettingRow(notesS, failsS, unlockedS, editingS, passwordS)
            }
            if (editing != null) {
                // Captured once so the save and delete lambdas below act on this note, even after
                // editing is reassigned.
                val n = editing!!
                GroupCard {
                    EditFields(eTitleS, eBodyS)
                }
                // Saves the current eTitle and eBody with the session password. The editor stays
                // open afterwards.
                SecureTools2.Action("保存", onClick = {
                    SecureTools2.editNote(n, password, eTitle, eBody)
                })
                SecureTools2.Action("删除这条", onClick = {
                    val r = SecureTools2.deleteNote(ctx, n, password)
                    if (r.isSuccess) {
                        // After a successful delete the editor closes, because n no longer exists.
                        notes = r.getOrDefault(notes); editing = null; fails = 0
                        total = SecureTools2.Store.list(ctx, "notes", ".njson").size
                    }
                    else fails++
                }, tonal = true)
                // Going back only drops the selection; the screen stays unlocked.
                PrimaryButton("返回列表", onClick = { editing = null }, secondary = true)
            } else {
                GroupCard {
                    // with(...) { invoke() } builds the list content from the four states and
                    // composes it inside the card.
                    with(NotesColumnContent(notesS, editingS, eTitleS, eBodyS)) { invoke() }
                }
                // Adds a blank note titled "新笔记" with the session password. Unlike the create in
                // the locked view, a failure here always counts toward fails.
                SecureTools2.Action("新建一条", onClick = {
                    val r = SecureTools2.addNote(ctx, password, "新笔记", "")
                    if (r.isSuccess) {
                        notes = r.getOrDefault(notes); fails = 0
                        total = SecureTools2.Store.list(ctx, "notes", ".njson").size
                    } else fails++
                })
            }
        }

        ResultBox(
            "每条笔记一个独立随机盐（16 字节）+ 120000 轮 PBKDF2-HMAC-SHA256，" +
                "AES/GCM/NoPadding；落盘只有密文、盐与迭代次数，没有口令。删除走随机覆写再清零。\n" +
                "没做的一件事：退到后台 60 秒自动上锁。这里只有手动的「上锁」按钮，别把它当成自动保护。",
        )
    }
}
