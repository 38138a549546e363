package com.jalnonia.book

import java.io.File
import java.util.zip.ZipFile

/**
 * An EPUB read straight from its zip: no extraction, no temp files. An .epub is
 * a zip with an OPF index (metadata + spine) and one xhtml per chapter.
 *
 * The spine is resolved to chapter documents and each is stripped to paragraphs.
 */
class EpubBook private constructor(
    private val zip: ZipFile,
    private val opfDir: String,
    override val meta: BookMeta,
    private val spine: List<String>, // reading order: zip-relative chapter paths
    private val titles: Map<String, String>, // chapter path -> TOC label
) : BookSource {

    // Prefers the TOC label; the chapter document is only scanned for a chapter with no TOC entry.
    override fun chapterTitle(index: Int): String {
        val path = spine.getOrNull(index) ?: return ""
        titles[path]?.let { return it }
        val html = text(zip, path) ?: return ""
        return Regex("""<title\b[^>]*>(.*?)</title>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.let { Html.decode(Html.stripTags(it)).trim() }
            ?.takeIf { it.isNotEmpty() } ?: ""
    }

    override fun chapter(index: Int): Chapter {
        val path = spine[index]
        val html = text(zip, path) ?: error("spine item missing: $path")
        val paragraphs = Html.paragraphs(html)
        return Chapter(index, chapterTitle(index), paragraphs)
    }

    override fun close() = zip.close()

    companion object {
        fun open(file: File): EpubBook {
            val zip = ZipFile(file)

            // container.xml points at the OPF (the package file holding metadata + spine).
            val container = text(zip, "META-INF/container.xml")
                ?: throw IllegalArgumentException("no container.xml").also { zip.close() }
            val opfPath = Regex("""full-path="([^"]+)"""").find(container)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("container.xml names no OPF").also { zip.close() }
            val opfDir = opfPath.substringBeforeLast('/', "")
            val opf = text(zip, opfPath) ?: throw IllegalArgumentException("missing $opfPath").also { zip.close() }

            // manifest: item key -> href, and which item is the NCX (for the TOC)
            val manifest = HashMap<String, String>()
            var ncxHref: String? = null
            var navHref: String? = null // EPUB3 navigation document
            for (m in Regex("""<item\b[^>]*>""").findAll(opf)) {
                val tag = m.value
                val id = attr(tag, "id") ?: continue
                val href = attr(tag, "href") ?: continue
                manifest[id] = href
                if (attr(tag, "media-type") == "application/x-dtbncx+xml") ncxHref = href
                if (attr(tag, "properties")?.split(' ')?.contains("nav") == true) navHref = href
            }

            // spine: reading order as idrefs; page-progression rtl => vertical
            val spineTag = Regex("""<spine\b[^>]*>""").find(opf)?.value ?: ""
            val vertical = attr(spineTag, "page-progression-direction") == "rtl"
            val spine = Regex("""<itemref\b[^>]*>""").findAll(opf)
                .mapNotNull { attr(it.value, "idref") }
                .mapNotNull { manifest[it] }
                .map { resolve(opfDir, it) }
                .toList()

            val title = dc(opf, "title").ifEmpty { file.nameWithoutExtension }
            val author = dc(opf, "creator")
            val language = dc(opf, "language")
            // Colophon fields, read with dc() like author/language.
            // The date is cut at the first "T" so only the plain date remains.
            val publisher = dc(opf, "publisher")
            val date = dc(opf, "date").substringBefore('T')
            val description = Html.decode(Html.stripTags(dc(opf, "description"))).trim()
            // Only an identifier with an ASIN, ISBN or MOBI-ASIN scheme is taken.
            val identifier = Regex(
                """<dc:identifier\b[^>]*scheme="(?:ASIN|ISBN|MOBI-ASIN)"[^>]*>([^<]+)<""",
            ).find(opf)?.groupValues?.get(1)?.trim() ?: ""

            // TOC labels, keyed by chapter path. EPUB3 nav document first; NCX as the fallback.
            val titles = HashMap<String, String>()
            navHref?.let { h -> text(zip, resolve(opfDir, h))?.let { titles += navTitles(it, resolve(opfDir, h).substringBeforeLast('/', "")) } }
            if (titles.isEmpty()) ncxHref?.let { h -> text(zip, resolve(opfDir, h))?.let { titles += ncxTitles(it, resolve(opfDir, h).substringBeforeLast('/', "")) } }

            return EpubBook(zip, opfDir, BookMeta(title, author, language, spine.size, vertical, publisher, date, description, identifier), spine, titles)
        }

        /**
         * Cover bytes straight out of the zip (no extraction). EPUB3 can mark the
         * cover with properties="cover-image"; EPUB2 uses <meta name="cover">.
         * Returns null when no cover is found.
         */
        fun cover(file: File): ByteArray? =
            ZipFile(file).use { zip ->
                val container = text(zip, "META-INF/container.xml") ?: return null
                val opfPath = Regex("""full-path="([^"]+)"""").find(container)?.groupValues?.get(1) ?: return null
                val opfDir = opfPath.substringBeforeLast('/', "")
                val opf = text(zip, opfPath) ?: return null
                val items = Regex("""<item\b[^>]*>""").findAll(opf).map { it.value }.toList()
                fun hrefOf(pred: (String) -> Boolean) = items.firstOrNull(pred)?.let { attr(it, "href") }
                val metaId = Regex("""<meta\b[^>]*name="cover"[^>]*content="([^"]+)"""").find(opf)?.groupValues?.get(1)
                    ?: Regex("""<meta\b[^>]*content="([^"]+)"[^>]*name="cover"""").find(opf)?.groupValues?.get(1)
                val href = (metaId?.let { id -> hrefOf { attr(it, "id") == id && attr(it, "media-type")?.startsWith("image/") == true } }
                    ?: hrefOf { attr(it, "properties")?.split(' ')?.contains("cover-image") == true }
                    ?: hrefOf { attr(it, "media-type")?.startsWith("image/") == true &&
                        (attr(it, "id")?.contains("cover", true) == true || (attr(it, "href") ?: "").contains("cover", true)) }
                    ?: return null)
                val entry = zip.getEntry(resolve(opfDir, href)) ?: zip.getEntry(href) ?: return null
                zip.getInputStream(entry).use { it.readBytes() }
            }

        private fun text(zip: ZipFile, path: String): String? {
            val entry = zip.getEntry(path) ?: zip.getEntry(path.trimStart('/')) ?: return null
            return zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
        }

        private fun attr(tag: String, name: String): String? =
            Regex("""\b$name="([^"]*)"""").find(tag)?.groupValues?.get(1)
                ?: Regex("""\b$name='([^']*)'""").find(tag)?.groupValues?.get(1)

        private fun dc(opf: String, name: String): String =
            Regex("""<dc:$name\b[^>]*>(.*?)</dc:$name>""", RegexOption.DOT_MATCHES_ALL)
                .find(opf)?.groupValues?.get(1)?.let { Html.decode(it).trim() } ?: ""

        /** Resolve a href relative to the opf dir, normalizing "." / ".." segments. */
        fun resolve(dir: String, href: String): String {
            val clean = href.substringBefore('#').substringBefore('?') // drop fragments/query
            val parts = ArrayList<String>()
            if (dir.isNotEmpty()) parts.addAll(dir.split('/'))
            for (p in clean.split('/')) when (p) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(p)
            }
            return parts.joinToString("/")
        }

        /** NCX navPoints -> (resolved chapter path, label), in document order, first wins. */
        private fun ncxTitles(ncx: String, dir: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            for (m in Regex("""<navPoint\b.*?</navPoint>""", RegexOption.DOT_MATCHES_ALL).findAll(ncx)) {
                val label = Regex("""<text>([^<]*)</text>""").find(m.value)?.groupValues?.get(1) ?: continue
                val src = Regex("""<content\b[^>]*src="([^"]+)"""").find(m.value)?.groupValues?.get(1) ?: continue
                out.putIfAbsent(resolve(dir, src), Html.decode(label).trim()) // first label wins
            }
            return out
        }

        /** EPUB3 nav document (the TOC <nav epub:type="toc">) -> (resolved chapter path, label). */
        private fun navTitles(nav: String, dir: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            val toc = Regex("""<nav\b[^>]*epub:type="toc"[^>]*>.*?</nav>""", RegexOption.DOT_MATCHES_ALL).find(nav)?.value ?: return out
            for (m in Regex("""<a\b[^>]*href="([^"]+)"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL).findAll(toc)) {
                out.putIfAbsent(resolve(dir, m.groupValues[1]), Html.decode(Html.stripTags(m.groupValues[2])).trim())
            }
            return out
        }
    }
}
