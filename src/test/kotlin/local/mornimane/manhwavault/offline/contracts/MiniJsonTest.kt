/*
 * Checks MiniJson's parser, writer and merge patch. Parsing then stringifying must give back the
 * input text exactly. A patch deletes keys set to null, merges nested objects and replaces other
 * values. Every malformed input must fail with JsonFormatException and nothing else.
 */
package local.mornimane.manhwavault.offline.contracts

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class MiniJsonTest {

    @Test
    fun roundTripKeepsOrderNumbersAndEscapes() {
        // Key order z before a, the spellings 1.50, -0 and 2E+3, and every escape must come back
        // unchanged, so numbers keep their written form rather than being normalised.
        val text = """{"z":1,"a":[1.50,-0,2E+3,true,null],"m":{"y":"q\"\\\n\u0001","b":{}}}"""
        assertEquals(text, MiniJson.stringify(MiniJson.parse(text)))
        val decoded = MiniJson.parse(""" [ "\ud83d\ude00\u00e9\/" ] """)
        assertEquals(JsonArray(listOf(JsonString("\uD83D\uDE00é/"))), decoded)
    }

    @Test
    fun mergePatchDeletesReplacesAndAppends() {
        val merged = MiniJson.mergePatch(
            MiniJson.parse("""{"a":1,"b":{"c":2,"d":3},"e":[1]}"""),
            MiniJson.parse("""{"b":{"c":null,"x":4},"a":5,"e":{"f":6},"n":"new"}"""),
        )
        // Key a keeps its first position although the patch names b first. The null drops c, the
        // patch object replaces e's array, and the new key n is appended last.
        assertEquals("""{"a":5,"b":{"d":3,"x":4},"e":{"f":6},"n":"new"}""", MiniJson.stringify(merged))
    }

    @Test
    fun badInputRaisesJsonFormatException() {
        val bad = listOf(
            "", "  ", "{", "[1,]", "{\"a\" 1}", "01", "1.", "-", ".5", "1e", "NaN", "Infinity",
            "tru", "{} x", "\"\\x\"", "\"\\u12\"", "\"a\nb\"", "[".repeat(100_000),
        )
        for (text in bad) {
            try {
                MiniJson.parse(text)
                fail("accepted ${text.take(20)}")
            } catch (_: JsonFormatException) {
            }
        }
    }
}
