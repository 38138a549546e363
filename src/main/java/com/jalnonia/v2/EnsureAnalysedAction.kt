/*
 * Analyses each paragraph overlapping the pages just before, at and after pageIdx; a paragraph
 * that throws is reported and gets an empty word list, so it still counts as analysed.
 */
package com.jalnonia.v2

import com.jalnonia.Diag

/** analyse the paragraphs on the pages around pageIdx; a paragraph that fails gets no words. */
private class EnsureAnalysedAction(private val pageIdx: Int, private val state: ReaderState) : () -> Unit {
    override fun invoke() {
        for (pi in (pageIdx - 1)..(pageIdx + 1)) {
            val pg = state.pages.getOrNull(pi) ?: continue
            if (pg.lastLine < pg.firstLine) continue
            val from = state.paraAt(state.lines[pg.firstLine].start)
            // The line end is exclusive, hence minus one, held no earlier than the page's first
            // character.
            val to = state.paraAt((state.lines[pg.lastLine].end - 1).coerceAtLeast(state.lines[pg.firstLine].start))
            for (p in from..to) {
                try { state.analyse(state.paras[p]) } catch (e: Exception) { Diag.report("reader:analyse", e, "para $p"); state.paras[p].words = emptyList() }
            }
        }
    }
}
