/*
 * Checks that Html.paragraphs reduces HTML to paragraph text, keeping ruby bases in the text and
 * reporting their readings apart.
 */
package com.jalnonia.book

import org.junit.Assert.assertEquals
import org.junit.Test

class HtmlTest {
    @Test fun rubyAndBlocksBecomeParagraphs() {
        val ps = Html.paragraphs("<head><title>x</title></head><body><p><ruby>猫<rp>(</rp><rt>ねこ</rt><rp>)</rp></ruby>が&amp;好き</p><br><p>二</p></body>")
        assertEquals(listOf("猫が&好き", "二"), ps.map { it.text })
        // Ruby(0, 1, "ねこ") spans one character from offset 0, the base 猫; the rp parentheses leave
        // no trace in the text.
        assertEquals(listOf(Ruby(0, 1, "ねこ")), ps[0].ruby)
    }

    @Test fun commentsScriptsAndStylesLeaveOnlyTheirNeighbours() {
        val ps = Html.paragraphs("<body><p>一<!-- note -->二</p><script>var x = 1;</script><style/><p>三</p><script src=\"a.js\"/><p>四</p></body>")
        assertEquals(listOf("一二", "三", "四"), ps.map { it.text })
    }
}
