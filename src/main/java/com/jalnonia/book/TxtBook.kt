package com.jalnonia.book

/** 青空文庫形式テキストの BookSource（ルビ対応）。 */
class TxtBook(text: String) : BookSource {
    override val meta: BookMeta
    private val chapters: List<Chapter>

    init {
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val title = lines.getOrNull(0)?.trim() ?: ""
        val author = lines.getOrNull(1)?.trim() ?: ""

        // 冒頭の区切り線2本に挟まれた凡例を本文から外す
        val rules = lines.withIndex()
            .filter { it.value.startsWith("-----") }
            .map { it.index }
        val bodyStart = if (rules.size >= 2 && rules[0] < 12) rules[1] + 1 else 2

        // When no 底本 line exists, colophon stays at lines.size, so the body runs to the end and no
        // metadata is read.
        var colophon = lines.size
        for (i in lines.indices.reversed()) {
            if (lines[i].startsWith("底本：") || lines[i].startsWith("底本:")) { colophon = i; break }
        }
        var edition = ""
        var firstPub = ""
        var date = ""

        for (i in colophon until lines.size) {
            val l = lines[i].trim()
            if (l.startsWith("底本：") || l.startsWith("底本:")) {
                // substring(3) drops the three-character prefix, whether it ends with a full-width
                // or an ASCII colon.
                edition = l.substring(3).trim()
                val d = lines.getOrNull(i + 1)?.trim()
                // The line after 底本 counts as the date only if it contains four consecutive digits
                // and is not a 初出 line.
                if (d != null && Regex("\\d{4}").containsMatchIn(d) && !d.startsWith("初出")) date = d
            }
            if (l.startsWith("初出：") || l.startsWith("初出:")) {
                firstPub = l.substring(3).trim()
            }
        }

        // coerceAtMost keeps the range valid when the colophon comes before bodyStart, which gives
        // an empty body.
        val body = lines.subList(bodyStart.coerceAtMost(colophon), colophon)
        val out = ArrayList<Chapter>()
        var cur = ArrayList<Paragraph>()
        var curTitle = ""
        fun closeChapter() {
            // Chapters with only blank paragraphs are skipped, and the index is the count of
            // chapters already kept, so indices stay contiguous.
            if (cur.any { !it.isBlank }) out.add(Chapter(out.size, curTitle, cur.toList()))
            cur = ArrayList()
        }
        for (raw in body) {
            val h = HEADING.find(raw)?.groupValues?.get(1)
            // The heading line still goes through parseLine, so its remaining text becomes a
            // paragraph of the new chapter.
            if (h != null) { closeChapter(); curTitle = h }
            parseLine(raw)?.let { cur.add(it) }
        }
        closeChapter()
        // With no chapter kept, a single empty untitled chapter keeps indexing and chapterCount
        // valid.
        chapters = out.ifEmpty { listOf(Chapter(0, "", emptyList())) }

        meta = BookMeta(
            title, author, "ja", chapters.size, false,
            date = date,
            edition = edition,
            firstPublished = firstPub,
        )
    }

    override fun chapterTitle(index: Int) = chapters[index].title
    override fun chapter(index: Int) = chapters[index]

    companion object {
        /** 章見出しの注記「［＃「標題」は大見出し］」。 */
        private val HEADING = Regex("［＃「([^」]+)」は[大中小]見出し］")
        /** ルビより先に除去する注記。 */
        private val NOTE = Regex("［＃[^］]*］")
        /** ルビの親文字として切り出す末尾の漢字連。 */
        private val KANJI = Regex("[々\u3400-\u4DBF\u4E00-\u9FFF\uF900-\uFAFF\u3005\u3006\u30F6]+$")

        /** 1行を1段落に変換する。「｜」で親文字の始まりを指定でき、無ければ直前の漢字連に《》の読みを付ける。 */
        fun parseLine(raw: String): Paragraph? {
            // All ［＃…］ annotations are removed before ruby parsing, and a line left blank produces
            // no paragraph.
            val line = NOTE.replace(raw, "")
            if (line.isBlank()) return null
            val pb = ParagraphBuilder()
            var i = 0
            val n = line.length
            var pendingBase = -1
            while (i < n) {
                when (val c = line[i]) {
                    '｜' -> { pendingBase = pb.pending().length; i++ }
                    '《' -> {
                        val r = line.indexOf('》', i)
                        if (r < 0) {
                            pb.text(line.substring(i)) // 閉じ括弧が無ければ残りを本文として扱う
                            i = n
                        } else {
                            val reading = line.substring(i + 1, r)
                            // 右境界 = いま溜めている本文の終端（この注記の手前まで書かれている）。
                            val sb = pb.pending()
                            // A ｜ mark takes priority: the ruby spans from the mark to the current
                            // end. For "｜東京《とうきょう》" that is [0,2).
                            if (pendingBase >= 0) {
                                pb.attachRuby(pendingBase, sb.length, reading)
                                pendingBase = -1
                            } else {
                                // Without a mark, the base is the trailing kanji run. For
                                // "今日は漢字《かんじ》" the match starts at 3, giving the span [3,5). If no
                                // kanji run precedes, the reading is dropped.
                                KANJI.find(sb)?.let { pb.attachRuby(it.range.first, sb.length, reading) }
                            }
                            i = r + 1
                        }
                    }
                    else -> { pb.text(c.toString()); i++ }
                }
            }
            // build trims the line and returns null when nothing but whitespace remains.
            return pb.build().firstOrNull()
        }
    }
}
