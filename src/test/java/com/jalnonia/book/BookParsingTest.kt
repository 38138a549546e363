/*
 * Parses books from in-memory sources: a minimal EPUB zipped by epub(), an Aozora-style text, and
 * a UTF-8 text file on disk. EpubBook follows container.xml to the package, then reads metadata,
 * spine order and direction, TOC labels, ruby and the cover. TxtBook separates the header, legend
 * and colophon from the body and turns ruby marks into Ruby spans. BookFiles opens a file of a
 * given format and must keep its encoding right.
 */
package com.jalnonia.book

import com.jalnonia.local.BookFiles
import com.jalnonia.local.BookScanner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BookParsingTest {
    /**
     * Entries are written in map order, strings as UTF-8 bytes and anything else as a ByteArray;
     * the file is removed when the JVM exits.
     */
    private fun epub(files: Map<String, Any>): File = File.createTempFile("book", ".epub").apply {
        deleteOnExit()
        ZipOutputStream(outputStream()).use { z ->
            for ((n, v) in files) { z.putNextEntry(ZipEntry(n)); z.write(if (v is String) v.toByteArray() else v as ByteArray) }
        }
    }

    @Test fun epubSpineTocTitlesAndCover() {
        val img = byteArrayOf(1, 2, 3)
        val f = epub(mapOf(
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OPS/pkg.opf"/></rootfiles></container>""",
            "OPS/pkg.opf" to """<package><metadata><dc:title>月の話</dc:title><dc:creator id="c">山田</dc:creator>
                <dc:language>ja</dc:language><dc:date>2020-05-01T00:00:00Z</dc:date><meta name="cover" content="img"/></metadata>
                <manifest><item id="c1" href="text/c1.xhtml" media-type="application/xhtml+xml"/>
                <item id='c2' href='text/c2.xhtml' media-type="application/xhtml+xml"/>
                <item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>
                <item id="img" href="images/c.jpg" media-type="image/jpeg"/></manifest>
                <spine page-progression-direction="rtl"><itemref idref="c2"/><itemref idref="c1"/></spine></package>""",
            "OPS/toc.ncx" to """<ncx><navMap><navPoint id="a"><navLabel><text>はじめ</text></navLabel><content src="text/c1.xhtml#top"/></navPoint></navMap></ncx>""",
            "OPS/text/c1.xhtml" to "<html><head><title>x</title></head><body><p><ruby>月<rt>つき</rt></ruby>が出た。</p></body></html>",
            "OPS/text/c2.xhtml" to "<html><head><title>序</title></head><body><p>朝。</p></body></html>",
            "OPS/images/c.jpg" to img))
        val b = EpubBook.open(f)
        assertEquals(listOf("月の話", "山田", "ja", "2020-05-01"), listOf(b.meta.title, b.meta.author, b.meta.language, b.meta.date))
        // The rtl page-progression direction makes the book vertical, and the date keeps only its
        // day part.
        assertEquals(2, b.meta.chapterCount); assertEquals(true, b.meta.vertical)
        // Spine order, TOC label first, the document's <title> for a chapter the TOC lacks.
        assertEquals(listOf("序", "はじめ"), listOf(b.chapterTitle(0), b.chapterTitle(1)))
        // Ruby(0, 1) spans 月, the first character of the text left once the rt is removed.
        assertEquals(Paragraph("月が出た。", listOf(Ruby(0, 1, "つき"))), b.chapter(1).paragraphs.single())
        b.close()
        // The cover is found through the cover meta's item id, even after the book is closed.
        assertArrayEquals(img, EpubBook.cover(f))
        // resolve joins a relative href to its folder, collapses ./ and ../, and drops the
        // fragment.
        assertEquals("OPS/images/c.jpg", EpubBook.resolve("OPS/text", "./../images/c.jpg#p"))
    }

    @Test fun aozoraTextLegendHeadingsRubyAndColophon() {
        val b = TxtBook(listOf("題", "作者", "-----", "凡例《》", "-----", "前書き",
            "［＃「一」は中見出し］", "東京《とうきょう》へ｜小さな《ちいさな》旅。", "底本：「題」文庫", "2001年1月1日",
            "初出：雑誌").joinToString("\r\n"))
        // Header lines give title and author; 底本：, the date line after it and 初出： fill edition,
        // date and first publication.
        assertEquals(listOf("題", "作者", "「題」文庫", "2001年1月1日", "雑誌"),
            with(b.meta) { listOf(title, author, edition, date, firstPublished) })
        // Text before the first heading makes an untitled chapter, and the 中見出し note starts
        // chapter 一.
        assertEquals(listOf("", "一"), (0 until b.meta.chapterCount).map { b.chapterTitle(it) })
        // ｜ marks where a ruby base starts; without it the base is the kanji run before 《》: 東京
        // spans 0–2 and 小さな 3–6.
        assertEquals(Paragraph("東京へ小さな旅。", listOf(Ruby(0, 2, "とうきょう"), Ruby(3, 6, "ちいさな"))),
            b.chapter(1).paragraphs.single())
        // Empty text or a lone title line still makes a book of one empty chapter.
        assertEquals(listOf(1, 1), listOf(TxtBook("").meta.chapterCount, TxtBook("題").meta.chapterCount))
    }

    @Test fun utf8TextWhoseHeadEndsInsideACharacterStaysUtf8() {
        // Repeating a本 mixes one- and three-byte characters, so a fixed-size head can end inside
        // one; the file must still be read as UTF-8 for the title to come through.
        val f = File.createTempFile("book", ".txt").apply { deleteOnExit(); writeText("題\n作者\nx" + "a本".repeat(2000)) }
        assertEquals("題", BookFiles.open(f, BookScanner.Format.TEXT).meta.title)
    }
}
