/*
 * Checks the security tools in two ways. Through the UI, it opens each tool by id with ToolDriver,
 * fills fields and reads what the tool shows. Directly, it calls the Base32, TOTP, sealing and
 * vault functions the tools store data with. A rule chain clears Nav's home state before the
 * activity starts, and each test starts and ends at Nav's root. Files under filesDir are inspected
 * afterwards: a saved note must hold no plaintext, and a wiped file must be gone.
 */
package com.calnenor.toolbox.secure

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.tools.secure.SecureTools
import com.calnenor.toolbox.tools.secure.SecureTools2
import com.calnenor.toolbox.tools.secure.SecureTools2.PwEntry
import com.calnenor.toolbox.tools.secure.SecureTools2.PwVault
import com.calnenor.toolbox.tools.secure.SecureTools2.SecureCrypto
import com.calnenor.toolbox.ui.Nav
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The security tools, opened from the registry as Home opens them, and the crypto they store with. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SecureToolsTest {
    /**
     * Not a rule by itself: the chain below wraps it, so the Nav reset runs before the activity
     * launches.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    /** Nav is process-wide: drop a Home list state or query left by an earlier test class before the app starts. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() { Nav.homeList = null; Nav.homeQuery = ""; base.evaluate() }
        }
    }.around(rule)
    private val d = ToolDriver(rule)
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Nav outlives the activity, so each test begins at its root and leaves it there for the next
     * test.
     */
    @Before fun home() = rule.runOnUiThread { Nav.seed(3); Nav.select(3); Nav.toRoot() }
    @After fun back() = rule.runOnUiThread { Nav.toRoot() }

    private fun field(i: Int, v: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
    private fun click(label: String) = rule.onNode(hasText(label) and hasClickAction() and !hasSetTextAction()).performClick()
    private fun await(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each row holds the tool id, the button, a substring the output must contain, then the field
     * values. In 110101199003077758, digits 7–14 give 1990-03-07, the odd 17th digit 5 gives male,
     * and the 18th character is the MOD 11-2 check, where X stands for 10. 4111 1111 1111 1111
     * passes Luhn. 'JBSWY3DP!' fails Base32 on the '!'. The aes row gives null for the text and an
     * empty password.
     */
    @Test fun textToolsComputeAndRefuseBadInput() = listOf(
        listOf("sec.luhn", "执行", "判为　身份证\n校验位　应为 8，实际 8　通过\n出生　1990-03-07", "110101199003077758"),
        listOf("sec.luhn", "执行", "Luhn　通过", "4111 1111 1111 1111"),
        listOf("sec.luhn", "执行", "Luhn　不通过", "6222020000000000"),
        listOf("sec.luhn", "执行", "校验位　应为 X，实际 X　通过", "11010519491231002X"),
        listOf("sec.luhn", "执行", "性别　男", "110101199003077758"),
        listOf("sec.hashfile", "执行", "a18a00b6a317bf5220c327562509a27ad3f173b6ac2736af513887a25d1db115", "password"),
        listOf("sec.anonymize", "执行", "我的号 138****5678"),
        listOf("sec.anonymize", "执行", "工资卡 ****0123，身份证 1101**********7758\n\n———\n已处理：身份证 1 处、卡号 1 处",
            "工资卡 6222021234567890123，身份证 110101199003077758"),
        listOf("sec.totp", "生成当前口令", "这不是合法的 Base32 密钥", "JBSWY3DP!"),
        listOf("sec.aes", "执行", "口令不能空", null, ""),
    ).forEach { r ->
        rule.runOnUiThread { Nav.toRoot() }
        val out = d.run(r[0]!!, r[1]!!, *r.drop(3).toTypedArray())
        assertTrue("${r[0]}: $out", r[2]!! in out)
    }

    @Test fun aesTextRoundTripsAndRefusesWrongPassword() {
        // Encrypts with pw-1 and keeps the output. It then switches the mode option from 加密 to 解密
        // and decrypts with the wrong password, then the right one.
        val sealed = d.run("sec.aes", "执行", "见面暗号 42", "pw-1")
        click("加密"); click("解密")
        field(0, sealed); field(1, "pw-2"); click("执行"); await("解不开")
        field(1, "pw-1"); click("执行"); await("见面暗号 42")
    }

    /** RFC 6238 appendix B, SHA-1 rows (secret "12345678901234567890", 8 digits). */
    @Test fun totpMatchesRfc6238() {
        val key = SecureTools.base32Decode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")!!
        assertEquals("12345678901234567890", String(key))
        // TOTP counts 30-second steps, so t / 30 is the counter: 59 → 1, 1111111109 → 37037036,
        // 2000000000 → 66666666.
        for ((t, code) in listOf(59L to "94287082", 1111111109L to "07081804", 2000000000L to "69279037")) {
            assertEquals(code, SecureTools.totp(key, t / 30, 8))
        }
        // '1' is outside the Base32 alphabet (A–Z and 2–7), so decoding gives null.
        assertNull(SecureTools.base32Decode("AB1C"))
    }

    @Test fun noteIsSavedLockedAndOpensOnlyWithItsPassword() {
        d.open("secure.note")
        field(0, "right"); click("用这个口令解锁"); click("新建笔记")
        field(0, "购物清单"); field(1, "牛奶两盒"); click("保存为密文"); await("已加密写入")
        // A wrong password still unlocks the page, but it reports the one note it cannot decrypt.
        click("锁上"); field(0, "wrong"); click("用这个口令解锁"); await("有 1 条密文解不开")
        click("锁上"); field(0, "right"); click("用这个口令解锁"); await("购物清单 · ")
        // The note is stored as exactly one file, and its bytes must not contain the body text.
        val f = File(ctx.filesDir, "notes").listFiles()!!.single()
        assertFalse(String(f.readBytes()).contains("牛奶两盒"))
    }

    @Test fun sealedFileOpensBackByteForByteAndWipeRemovesIt() {
        // 3 shl 20 is 3 MiB of random bytes from seed 7, so every run seals the same input.
        val plain = Random(7).nextBytes(3 shl 20)
        val sealed = ByteArrayOutputStream().also { SecureCrypto.sealStream("k", ByteArrayInputStream(plain), it) }.toByteArray()
        // Sealed output begins with the six ASCII bytes NJENC1.
        assertEquals("NJENC1", String(sealed, 0, 6))
        val back = ByteArrayOutputStream().also { SecureCrypto.openStream("k", ByteArrayInputStream(sealed), it) }
        assertArrayEquals(plain, back.toByteArray())
        // A wrong password makes open throw, with a message starting 解不开.
        assertTrue(runCatching { SecureCrypto.open("x", sealed) }.exceptionOrNull()!!.message!!.startsWith("解不开"))
        val f = File(ctx.filesDir, "a.njlock").apply { writeBytes(sealed) }
        // wipeFile returns the file's length, here the whole sealed size, and removes the file.
        assertEquals(sealed.size.toLong(), SecureCrypto.wipeFile(f))
        assertFalse(f.exists())
    }

    @Test fun vaultEntryRoundTripsUnderItsMasterPassword() {
        // The password holds a quote, colon, comma and backslash, and the note holds a newline, so
        // whatever separators the vault format uses must survive all of them.
        val e = PwEntry("example.com", "me", "p\"a:s,s\\w", "备注\n两行")
        PwVault.save(ctx, "master", listOf(e))
        assertEquals(listOf(e), PwVault.load(ctx, "master"))
        // Loading with another master password gives null, not an empty list.
        assertNull(PwVault.load(ctx, "other"))
    }

    @Test fun vaultEntryWithBracesRoundTrips() {
        // Braces appear in every field, some unbalanced and next to quotes and backslashes, and
        // must still round-trip.
        val es = listOf(PwEntry("a{b}", "{", "x}{\"y}\\", "}"), PwEntry("b.com", "u", "{}", ""))
        PwVault.save(ctx, "m", es)
        assertEquals(es, PwVault.load(ctx, "m"))
    }

    @Test fun lockedFileCanBeDeletedFromVault() {
        // Seals straight into the vault directory. The page must list the file as a.txt, without
        // .njlock.
        val f = File(SecureTools2.Store.dir(ctx, "vault"), "a.txt.njlock")
        SecureCrypto.sealToFile("k", "hi".toByteArray(), f)
        d.open("secure.lockfile")
        rule.onNode(hasText("a.txt") and hasClickAction()).performClick()
        click("安全删除这个密文"); await("0 个文件")
        assertFalse(f.exists())
    }

    @Test fun everySecurityToolOpensFromHome() {
        val tools = ToolRegistry.all.filter { it.category == Category.SECURE }
        // Pins the secure category at 19 tools, so adding or removing one means changing this
        // number.
        assertEquals(19, tools.size)
        for (t in tools) {
            d.open(t.id)
            assertTrue(t.id, rule.onAllNodes(hasText(t.title)).fetchSemanticsNodes().isNotEmpty())
            rule.runOnUiThread { Nav.toRoot() }
        }
    }
}
