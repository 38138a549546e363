/*
 * Turns HTML into Paragraph lists, and also offers separate helpers for decoding entities and
 * stripping tags. paragraphs scans the body text once, character by character. Plain text collects
 * in a buffer, and flushText decodes it and routes it to the ruby reading, the ruby base or the
 * ParagraphBuilder, depending on which ruby tags are open. Block tags close the current paragraph,
 * and skipped elements are dropped up to their closing tag.
 */
package com.jalnonia.book

import java.util.Locale

/**
 * 依存ゼロの軽量HTML→段落抽出。全体を1パスで走査する。
 *  - `<p>`/`<div>`/`<br>`/見出し等 = 段落区切り、`<script>`/`<style>`/`<head>` は中身ごと捨てる
 *  - `<ruby>`/`<rt>`/`<rp>` → ルビ付きテキスト（`<rp>` の中身は捨てる）
 *  - body開始タグを先に見つけ、そこから後ろだけを処理する
 */
object Html {
    /**
     * Only the name is checked, so a closing tag such as </p> also ends a paragraph.
     */
    private val BLOCK = setOf("p", "div", "br", "h1", "h2", "h3", "h4", "h5", "h6",
        "li", "tr", "blockquote", "section", "article", "hr", "dd", "dt", "pre")
    private val ENTITIES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "ensp" to "\u2002", "emsp" to "\u2003",
        "hellip" to "\u2026", "mdash" to "\u2014", "ndash" to "\u2013",
    )

    /** 文字参照を復号する（名前付き・10進数値・16進数値）。 */
    fun decode(s: String): String {
        if ('&' !in s) return s
        return Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").replace(s) { m ->
            val v = m.groupValues[1]
            // "&#65;" and "&#x41;" both give "A"; unknown names stay as written.
            when {
                v.startsWith("#x") -> String(Character.toChars(v.substring(2).toInt(16)))
                v.startsWith("#") -> String(Character.toChars(v.substring(1).toInt()))
                else -> ENTITIES[v] ?: m.value
            }
        }
    }

    /** 表示テキスト計測用のタグ除去（段落構造は保たない）。 */
    fun stripTags(s: String): String = s.replace(Regex("<[^>]*>"), "")

    fun paragraphs(html: String): List<Paragraph> {
        // body開始タグ以降だけを処理する
        val bodyMatch = Regex("<body\\b[^>]*>").find(html)
        // Without a body start tag, the whole input is scanned.
        val body = if (bodyMatch != null) html.substring(bodyMatch.range.last + 1) else html

        val pb = ParagraphBuilder()
        val text = StringBuilder()
        // Non-null only between <ruby> and </ruby>, while the base text is being collected.
        var rubyBase: StringBuilder? = null
        var rubyText: StringBuilder? = null
        var inRt = false
        var inRp = false
        // Lower-case name of the element whose closing tag ends skipping. Text and tags before
        // that closing tag are ignored.
        var skipUntil: String? = null

        fun flushText() {
            if (text.isEmpty()) return
            // Spaces are collapsed before decoding, so a decoded &nbsp; is never merged away.
            val t = decode(text.toString().replace('\n', ' ').replace('\r', ' ')
                .replace(Regex(" {2,}"), " "))
            // The buffer is cleared before routing, so each piece of text is delivered only once.
            text.setLength(0)
            when {
                // Checked first, so rp content is discarded even when inRt is also set.
                inRp -> {}                           // フォールバック括弧
                inRt -> rubyText?.append(t)
                rubyBase != null -> rubyBase!!.append(t)
                else -> pb.text(t)
            }
        }

        var i = 0
        val n = body.length
        while (i < n) {
            val c = body[i]
            if (c != '<') { if (skipUntil == null) text.append(c); i++; continue }
            val end = body.indexOf('>', i)
            // A tag without a closing '>' ends the scan, and the pending text is still flushed
            // after the loop.
            if (end < 0) break
            val tag = body.substring(i + 1, end)
            i = end + 1

            if (tag.startsWith("!--")) { // コメント
                // Searched from just after "<!--": the first '>' may be the one ending the comment.
                val cend = body.indexOf("-->", i - tag.length + 2)
                // A comment that is never closed ends the scan.
                if (cend < 0) break
                i = cend + 3
                continue
            }
            val closing = tag.startsWith("/")
            // Both "/P " and "p class=a" give "p", and "br/" gives "br".
            val name = tag.trimStart('/').trim().takeWhile { !it.isWhitespace() && it != '/' }.lowercase(Locale.ROOT)

            if (skipUntil != null) {
                // Same-name elements are not counted, so the first matching closing tag ends
                // skipping.
                if (closing && name == skipUntil) skipUntil = null
                continue
            }
            when (name) {
                "head", "script", "style" -> if (!closing && !tag.endsWith("/")) skipUntil = name
                "ruby" -> {
                    // Flushing first keeps earlier text routed by the state that applied before
                    // this tag.
                    flushText()
                    if (!closing) { rubyBase = StringBuilder(); rubyText = StringBuilder() }
                    else {
                        // A </ruby> with no open ruby still emits an empty base and an empty
                        // reading.
                        pb.rubyBase(rubyBase?.toString().orEmpty(), rubyText?.toString().orEmpty())
                        rubyBase = null; rubyText = null
                    }
                }
                "rt" -> { flushText(); inRt = !closing }
                "rp" -> { flushText(); inRp = !closing }
                "rb" -> flushText()
                "body" -> if (closing) { flushText(); i = n }
                else -> if (name in BLOCK) {
                    // Pending text is flushed first, so it joins the paragraph that is about to
                    // end.
                    flushText()
                    pb.endParagraph()
                }
            }
        }
        // Delivers any trailing text left when the input ends without a closing body or block tag.
        flushText()
        return pb.build()
    }
}
