/*
 * Checks the L string table through L.get. It covers the fallback for unknown languages and
 * unknown keys, the trailing space of sentence fragments, and text for every key found by scanning
 * the main sources in each language of LANGS.
 */
package cc.teldatro.stocklibs

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** UI strings: the fallback rule, and text for every key the code passes in every language. */
class LTest {
    @Test fun unknownLanguageFallsBackToEnglishAndUnknownKeyToItself() {
        // "xx" is not a language, so the English text is expected; an unknown key comes back as
        // itself, which is how the last test spots gaps.
        assertEquals(L.get("retry", "en"), L.get("retry", "xx"))
        assertEquals("noSuchKey", L.get("noSuchKey", "cn"))
        assertNotEquals(L.get("retry", "en"), L.get("retry", "cn"))
    }

    @Test fun sideBySideTextsKeepTheSpaceBetweenWords() {
        // agreePre must end with a space in these languages so the text placed after it does not
        // run into its last word.
        listOf("en", "de", "fr", "es", "ar").forEach { assertTrue(it, L.get("agreePre", it).endsWith(" ")) }
    }

    @Test fun everyKeyTheCodePassesHasTextInEveryLanguage() {
        // The path is relative to the working directory; L.kt is skipped because it holds the
        // table itself.
        val src = File("src/main/java/cc/teldatro/stocklibs").listFiles()!!.filter { it.name.endsWith(".kt") && it.name != "L.kt" }.joinToString("\n") { it.readText() }
        val keys = mutableSetOf<String>()
        // literal keys, the keys of `if (…) "a" else "b"` arguments, and the keys passed through values
        Regex("""L\.get\(\s*"([A-Za-z0-9]+)"""").findAll(src).forEach { keys += it.groupValues[1] }
        Regex("""L\.get\(\s*if \([^)]*\) "([A-Za-z0-9]+)" else "([A-Za-z0-9]+)"""").findAll(src).forEach { keys += it.groupValues[1]; keys += it.groupValues[2] }
        Regex("""\bget\("([A-Za-z0-9]+)", lang\)""").findAll(src).forEach { keys += it.groupValues[1] }
        keys += AppConf.KNOWN; keys += Skin.entries.map { it.key }
        keys += listOf("scrTitle", "member", "messages", "points", "orders", "subscriptions", "favorites", "myFormulas", "sim", "profile", "password")
        // More than 300 keys shows the regexes still match the sources; a pattern that matched
        // nothing would leave too few keys to check.
        assertTrue(keys.size > 300)
        // A key is missing in a language when L.get returns the key itself, and each gap is
        // reported as "key/lang".
        val missing = keys.flatMap { k -> LANGS.map { it.first }.filter { lang -> L.get(k, lang) == k }.map { "$k/$it" } }
        assertEquals(emptyList<String>(), missing)
    }
}
