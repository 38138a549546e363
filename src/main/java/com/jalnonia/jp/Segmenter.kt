package com.jalnonia.jp

/**
 * Longest-match segmenter over tokenizer output, with the bundled
 * dictionary giving glosses. Tight spans come from the tokenizer; the dictionary
 * decides whether a widened dictionary match should replace them.
 */
class Segmenter(private val dict: Dict) {

    data class Resolved(val base: String, val entry: DictEntry, val chain: List<String>)
    data class Segment(
        val surface: String,
        val base: String,
        val reading: String,
        val subReadings: List<String>,
        val inflections: List<String>,
        val entry: DictEntry? = null,
    )

    companion object {
        const val MAX_SPAN = 8

        /** Conjugating classes that belong to verbs. */
        private val VERB_CLASSES = DictFile.CONJUGATING - setOf(
            "adj-i", "adj-ix", "adj-ku", "adj-shiku", "adj-nari", "aux", "aux-adj", "cop")

        /** Dictionary POS tags a token's part of speech may map to. */
        private val POS_FOR: Map<String, Set<String>> = mapOf(
            "助詞"     to setOf("prt", "conj"),
            "助動詞"   to setOf("aux-v", "aux-adj", "aux", "cop"),
            "名詞"     to setOf("n", "pn", "n-suf", "n-pref", "adj-no", "adj-na", "num", "ctr", "vs", "n-adv", "n-t"),
            "動詞"     to VERB_CLASSES,
            "形容詞"   to setOf("adj-i", "adj-ix", "adj-ku", "adj-shiku", "aux-adj"),
            "副詞"     to setOf("adv", "adv-to"),
            "連体詞"   to setOf("adj-pn"),
            "感動詞"   to setOf("int"),
            "接続詞"   to setOf("conj"),
            "接頭詞"   to setOf("pref", "n-pref"),
        )

        // particles that never start a widened span
        private val LEADING_PARTICLES = setOf("は", "が", "を", "も")
        // widened spans with an inflection chain must not lead with these
        private val NON_LEADING = setOf("助詞", "感動詞", "フィラー")
        // pos2 tags meaning the verb occurs bound to a preceding one
        private val BOUND_VERB = setOf("接尾", "非自立")

        // auxiliary verbs that cannot lead an inflected span
        private val NEVER_LEADS = setOf("れる", "られる", "せる", "させる")

        // deinflection tags for suffixes attached to a stem
        private val STEM_SUFFIX_TAGS = setOf(
            "appearance", "excess", "easy", "difficult", "start", "start+past",
            "continue", "finish", "redo", "each-other", "partway", "should")

        private val TE_DE_BA = setOf("て", "で", "ば")

        // inflection tags for auxiliaries absorbed by the fallback grouping
        private val AUX_TAG = mapOf("ない" to "negative", "た" to "past", "ます" to "polite", "れる" to "passive", "られる" to "passive", "せる" to "causative", "させる" to "causative", "たい" to "desiderative", "です" to "polite", "ぬ" to "negative", "だ" to "copula")
    }

    // POS used to judge dictionary senses against the token.
    private val AUXILIARIES = setOf("aux-v", "aux-adj", "aux", "cop")
    // first characters of what may follow a 連用タ stem
    private val TA_TE_ENDINGS = setOf('た', 'て', 'だ', 'で', 'と', 'ち')
    // auxiliaries whose inflected spans are kept even after a non-leading token
    private val SPLIT_AUXILIARIES = setOf("やがる")

    /** Redirect-only entries ("⟶ word" forms); never shown. */
    private fun isRedirectOnly(e: DictEntry) =
        e.meanings.isNotEmpty() && e.meanings.all { it.trimStart().startsWith("⟶") }

    /** Follows a redirect-only entry to its real entry, at most three hops. */
    private fun followRedirect(from: String, entry: DictEntry, depth: Int = 0): Resolved? {
        if (depth >= 3) return null
        val target = (entry.meanings.firstOrNull()?.trimStart()?.removePrefix("⟶")?.trim() ?: "")
            .ifEmpty { return null }
        if (target == from) return null
        val hit = dict.lookup(target) ?: return null
        // If the deeper chain cannot be resolved, the last entry reached is returned even though
        // it is itself redirect-only.
        if (isRedirectOnly(hit)) return followRedirect(target, hit, depth + 1)
            ?: Resolved(target, hit, emptyList())
        return Resolved(target, hit, emptyList())
    }

    /** Deinflection candidates for [surface], minus implausible decompositions. */
    private fun candidatesFor(surface: String, hint: String? = null): List<Deinflect.Candidate> =
        Deinflect.deinflect(surface, dict)
            // a conjugating entry must match the class the rule produced
            .filterNot { c -> c.classes != null &&
                            !c.entry.override && c.entry.pos.isNotEmpty() &&
                            !c.entry.hasClass(c.classes) && !c.entry.hasClass(AUXILIARIES) &&
                            c.entry.hasClass(DictFile.CONJUGATING) }
            .distinctBy { it.base + "\u0000" + it.tags.joinToString("\u0001") + "\u0000" + it.entry.seq + "\u0000" + it.entry.reading }
            // non-conjugating nouns, na-adjectives and adverbs are not reached by deinflection,
            // unless they are the hinted base or a する-noun inflected through する
            .filterNot { it.tags.isNotEmpty() && !it.entry.override && !it.entry.conjugates &&
                it.base != hint &&
                (!it.entry.vs || !collapseChain(it.tags).contains("する")) &&
                (it.entry.noun || it.entry.adjNa || it.entry.adverb) }
            // only adv tags may precede する in the chain
            .filter {
                val ch = collapseChain(it.tags)
                val i = ch.indexOf("する")
                // A result of -1 (no する) or 0 (する first) both pass.
                i <= 0 || ch.take(i).all { s -> s == "adv" }
            }
            // a single-kana base cannot stand for a longer surface
            .filterNot { surface.length > 1 && it.base.length == 1 && isKana(it.base[0]) }
            // no te-form ahead of a stem suffix
            .filter { c ->
                val ch = collapseChain(c.tags)
                val i = ch.indexOfFirst { it in STEM_SUFFIX_TAGS }
                i < 0 || ch.take(i).none { s -> s == "te" || s.startsWith("て") }
            }

    // potential shape: an e-row kana before the final る
    private fun potentialShaped(s: String) =
        s.length >= 3 && s.last() == 'る' && "えけげせてねべめれ".contains(s[s.length - 2])

    /** Dictionary entry for a token's base form, with the sense fitting the token. */
    private fun entryFor(base: String, tok: Tok): DictEntry? {
        val hits = dict.candidates(base).filterNot { isRedirectOnly(it) }
        return if (hits.isNotEmpty()) withContext(pick(hits, tok, base.all { c -> isKana(c) }), tok) else null
    }

    private fun isKana(c: Char) = c.code in 0x3041..0x30FF || c == 'ー'

    // no frequency rank, or ranked beyond the common range
    private fun isRare(e: DictEntry) = !e.override && (e.freq <= 0 || e.freq > 20000)

    // a short kana verb stem that is no word of its own; when followed by an
    // auxiliary, only a っ-ending stem with a rare base qualifies
    private fun orphanStem(tok: Tok, followed: Boolean): Boolean {
        if (followed) {
            if (!tok.surface.endsWith("っ")) return false
            // This is false both when the base has no entry and when its entry is not rare.
            if (dict.lookup(tok.base)?.let(::isRare) != true) return false
        }
        return tok.pos == "動詞" && tok.base != tok.surface && tok.surface.length <= 2 &&
            tok.surface.isNotEmpty() && tok.surface.all(::isKana) &&
            (tok.conj.startsWith("未然") || tok.conj.startsWith("連用")) &&
            dict.lookup(tok.surface) == null
    }

    // a short kana remainder matched only by a rare entry
    private fun isStutterFragment(surface: String, e: DictEntry) =
        surface.length <= 2 && surface.all(::isKana) && isRare(e)

    // small kana, marks and iteration signs that cannot stand alone
    private fun cannotStandAlone(surface: String): Boolean =
        surface.length == 1 && "っッーぁぃぅぇぉゃゅょゎァィゥェォャュョヮゝゞヽヾ゛゜〃々".contains(surface[0])

    /**
     * This is the same set of followers as followedByAuxiliary, minus bound verbs and the stem
     * requirement.
     */
    private fun completes(next: Tok): Boolean =
        next.pos == "助動詞" ||
        (next.pos == "助詞" && next.pos2 == "接続助詞" && next.surface in TE_DE_BA)

    // a verb stem followed by an auxiliary, te/de/ba or a bound verb
    private fun followedByAuxiliary(last: Tok, next: Tok): Boolean =
        isStem(last) &&
        (next.pos == "助動詞" ||
         (next.pos == "助詞" && next.pos2 == "接続助詞" && next.surface in TE_DE_BA) ||
         (next.pos == "動詞" && (next.pos2 == "接尾" || next.pos2 == "非自立"))) &&
        (!last.conj.startsWith("連用タ") || next.surface.firstOrNull() in TA_TE_ENDINGS)

    /**
     * A verb token counts as a stem when its surface differs from its base, that is, when it is
     * inflected.
     */
    private fun isStem(t: Tok) = t.pos == "動詞" && t.base.isNotEmpty() && t.base != t.surface

    /**
     * Example: surface 食べ with base 食べる.
     */
    private fun isIchidanStem(t: Tok) = isStem(t) && t.base == t.surface + "る"

    /**
     * Each "+" inside a tag adds a step, and empty tags count as zero. For example ["a+b", "c",
     * ""] gives 2 + 1 + 0 = 3.
     */
    private fun steps(tags: List<String>) = tags.sumOf { if (it.isEmpty()) 0 else it.count { c -> c == '+' } + 1 }

    // reversed tags without empties and consecutive repeats
    private fun collapseChain(tags: List<String>): List<String> =
        tags.asReversed().filter { it.isNotEmpty() }.fold(mutableListOf<String>()) { acc, t -> if (acc.isEmpty() || acc.last() != t) acc.add(t); acc }

    private data class Grouped(val length: Int, val surface: String, val base: String, val chain: List<String>?)

    // groups a verb/adjective token with the auxiliaries, bound verbs and te/de/ba after it;
    // the chain is null when the base is not in the dictionary
    private fun groupFallback(toks: List<Tok>, i: Int): Grouped {
        val t = toks[i]
        var j = i + 1
        val surf = StringBuilder(t.surface)
        val chain = mutableListOf<String>()
        while (j < toks.size) {
            val nt = toks[j]
            // An auxiliary missing from AUX_TAG is tagged with its own base. Bound verbs are
            // tagged "て" + base, and te/de/ba add surface only, with no tag.
            if (nt.pos == "助動詞") { surf.append(nt.surface); chain.add(AUX_TAG[nt.base] ?: nt.base); j++ }
            else if (nt.pos == "動詞" && (nt.pos2 == "接尾" || nt.pos2 == "非自立")) { surf.append(nt.surface); chain.add("て" + nt.base); j++ }
            else if (nt.pos == "助詞" && nt.pos2 == "接続助詞" && nt.surface in TE_DE_BA) { surf.append(nt.surface); j++ }
            else break
        }
        val returns = dict.lookup(t.base) != null
        /**
         * A null chain tells the caller not to group at all.
         */
        return Grouped(j - i, surf.toString(), t.base, chain.takeIf { returns })
    }

    /**
     * first() throws on an empty list, so callers must pass at least one entry.
     */
    private fun pick(entries: List<DictEntry>, lead: Tok?, kanaSurface: Boolean): DictEntry =
        entries.sortedWith(compareBy({ if (it.override) 0 else 1 }, { fit(it, lead, kanaSurface) }, { it.order })).first()

    /** Mismatch score of an entry against the lead token; lower fits better. */
    private fun fit(e: DictEntry, lead: Tok?, kanaSurface: Boolean): Int {
        // The penalties are 4 for a POS mismatch, 2 for a sense-level verb/auxiliary mismatch and
        // 1 for kana spelling. A POS mismatch therefore outweighs both of the others combined (3).
        if (e.override || e.pos.isEmpty()) return 0
        var s = 0
        if (lead != null && "exp" !in e.pos) {
            val want = POS_FOR[lead.pos]
            if (want != null && e.pos.none { it in want }) s += 4
            // sense-level test: the entry's POS is the union of all its senses
            if (lead.pos == "動詞") {
                val nonAux = e.senses.any { it.pos.any { p -> p in VERB_CLASSES && p != "aux-v" } && "aux-v" !in it.pos }
                val aux = e.senses.any { "aux-v" in it.pos }
                if (lead.pos2 == "自立" && !nonAux && aux) s += 2
                if (lead.pos2 == "非自立" && !aux && nonAux) s += 2
            }
        }
        // kana-only surface against an entry not usually written in kana
        if (kanaSurface && !e.usuallyKana && !(e.formKana && e.common)) s++
        return s
    }

    /** Index of the sense best matching the token's grammatical role, so the
     * gloss matches the displayed segment. Only when a lead token is supplied. */
    private fun leadSense(e: DictEntry, lead: Tok?): Int {
        if (lead == null || e.senses.size <= 1) return 0
        // A non-自立 verb is matched against aux-v senses. With no match, sense 0 is used.
        val want = if (lead.pos == "動詞" && lead.pos2 == "非自立") setOf("aux-v") else POS_FOR[lead.pos] ?: return 0
        return e.senses.indexOfFirst { s -> s.pos.any { it in want } }.takeIf { it >= 0 } ?: 0
    }

    private fun withContext(e: DictEntry, lead: Tok?): DictEntry {
        val i = leadSense(e, lead)
        // A copy is made only when a later sense fits; otherwise the entry is returned unchanged.
        return if (i == 0) e else e.copy(leadSense = i)
    }

    fun resolve(surface: String, hint: String? = null, lead: Tok? = null): Resolved? {
        var base = surface
        val kanaSurface = surface.all(::isKana)
        val directs = dict.candidates(surface).filterNot(::isRedirectOnly)
        // With no non-redirect candidates, lookup may still return a redirect-only entry. Such an
        // entry fails the next test and is followed as a redirect further down.
        val direct = if (directs.isEmpty()) dict.lookup(surface) else pick(directs, lead, kanaSurface)
        if (direct != null && !isRedirectOnly(direct)) {
            // an uncommon direct hit loses to a much more frequent potential form
            if (potentialShaped(surface) && directs.isNotEmpty() && !direct.common) {
                // An unranked direct hit counts as rank 20000. A potential form must be more than
                // four times as frequent: against rank 20000 it needs freq below 5000, and against
                // rank 8000 below 2000.
                val rank = direct.freq.takeIf { it > 0 } ?: 20000
                val pot = candidatesFor(surface, hint)
                    .filter { it.tags == listOf("potential") && it.entry.freq > 0 && it.entry.freq * 4 < rank }
                    .minByOrNull { it.entry.freq }
                if (pot != null) return Resolved(pot.base, withContext(pot.entry, lead), collapseChain(pot.tags))
            }
            if (direct.searchOnly && direct.headword.isNotEmpty()) base = direct.headword  // display its headword
            return Resolved(base, withContext(direct, lead), emptyList())
        }
        // When a direct hit exists here it is redirect-only, so a candidate that merely reproduces
        // the surface as its base is dropped.
        val candidates = candidatesFor(surface, hint).filterNot { direct != null && it.base == surface }
        // No deinflection matched. A redirect-only direct hit is followed, and if the redirect
        // cannot be followed it is returned as it stands.
        if (candidates.isEmpty()) return direct?.let { followRedirect(surface, it) ?: Resolved(surface, it, emptyList()) }
        // Order of preference: the hinted base, then the fewest deinflection steps, then override
        // entries, then fit, then dictionary order, then frequency (unranked last), then the
        // fewest tags.
        val best = candidates.sortedWith(compareBy(
            // a candidate matching the token's own base form comes first
            { if (it.base == hint) 0 else 1 },
            { steps(it.tags) },
            { if (it.entry.override) 0 else 1 },
            { fit(it.entry, lead, kanaSurface) },
            { it.entry.order },
            { if (it.entry.freq > 0) it.entry.freq else Int.MAX_VALUE },
            { it.tags.size },
        )).first()
        // an inflected short kana fragment ending in っ with only a rare entry is no word
        if (direct == null && best.tags.isNotEmpty() && surface.endsWith("っ") &&
            isStutterFragment(surface, best.entry)) return null
        return Resolved(base = best.base, entry = withContext(best.entry, lead), chain = collapseChain(best.tags))
    }

    fun analyze(toks: List<Tok>): List<Segment> {
        val out = mutableListOf<Segment>()
        val n = toks.size
        var i = 0
        while (i < n) {
            var matched: Resolved? = null
            var length = 1
            var span: List<Tok> = listOf(toks[i])
            // Spans are tried longest first, and the first one that resolves and passes every
            // check below wins. MAX_SPAN caps the work at 8 resolve calls per start token, fewer
            // near the end of the input.
            for (len in minOf(MAX_SPAN, n - i) downTo 1) {
                val candidate = toks.subList(i, i + len)
                // This only applies when len > 1, so a lone は, が, を or も still resolves as a
                // single token.
                if (len > 1 && candidate[0].pos == "助詞" && candidate[0].surface in LEADING_PARTICLES) continue
                val surf = candidate.joinToString("") { it.surface }
                val r = resolve(surf, candidate[0].base, candidate[0])
                if (r != null) {
                    val last = candidate.last()
                    // an uninflected match over a stem and its bound part is left to the tokenizer,
                    // except before an imperative or conditional ending
                    if (len > 1 && r.chain.isEmpty() &&
                        !last.conj.startsWith("命令") && !last.conj.startsWith("仮定") &&
                        ((isStem(candidate[0]) && (
                            // stem followed by a bound verb stem
                            (last.pos == "動詞" && last.pos2 in BOUND_VERB && isStem(last)) ||
                            // stem followed by ん
                            (last.surface == "ん" && last.pos == "名詞"))) ||
                        // a stem whose completing auxiliary lies beyond the span
                        (isStem(last) && candidate[0].pos != "接頭詞" && i + len < n && completes(toks[i + len]))))
                        // Rejecting this span lets the loop try a shorter one, down to the single
                        // token.
                        continue
                    if (len > 1 && last.pos == "助詞" && r.chain.isEmpty()) {
                        // an uninflected match ending in a particle needs a stem that deinflects to its base
                        val cands = candidatesFor(surf, candidate[0].base)
                        // The match is kept only if some stem in the span deinflects from the
                        // whole surface back to its own base.
                        if (candidate.none { t -> isStem(t) && cands.any { c -> c.base == t.base } }) continue
                    }
                    // An inflected span may not end in a sentence-final particle, except よ
                    // directly after an ichidan stem.
                    if (len > 1 && last.pos2 == "終助詞" && r.chain.isNotEmpty() &&
                        !(last.surface == "よ" && isIchidanStem(candidate[len - 2]))) continue
                    if (len > 1 && r.chain.isNotEmpty() && r.base !in SPLIT_AUXILIARIES) {
                        if (candidate[0].pos in NON_LEADING ||
                            (candidate[0].pos == "助動詞" && isRare(r.entry))) continue
                    }
                    if (len > 1 && r.chain.contains("する")) {
                        // する chains need a する token and a noun that takes する
                        if (candidate.none { it.pos == "動詞" && it.base == "する" } ||
                            (!r.entry.vs && candidate[0].pos2 != "サ変接続" && dict.lookup(candidate[0].surface + "する") == null)) continue
                    }
                    if (len > 1 && r.chain.isNotEmpty()) {
                        // no inflected span across ん
                        if (candidate.drop(1).any { it.surface == "ん" && it.pos == "名詞" }) continue
                    }
                    if (len > 1 && r.chain.isNotEmpty() && candidate[0].base in NEVER_LEADS) continue
                    // A noun conjugated through する counts as a verb lead for the stem-suffix
                    // checks.
                    val suffixLead = if (r.chain.contains("する") && candidate[0].pos == "名詞") "動詞" else candidate[0].pos
                    // stem suffixes attach to verbs and adjectives only
                    if (len > 1 && r.chain.any { it in STEM_SUFFIX_TAGS } &&
                        suffixLead != "動詞" && suffixLead != "形容詞") continue
                    // a verb lead must not resolve to an い-ending base, an adjective lead must
                    if (len > 1 && r.chain.any { it in STEM_SUFFIX_TAGS } &&
                        (suffixLead == "動詞") != !r.base.endsWith("い")) continue
                    matched = r; length = len; span = candidate
                    break
                }
            }
            // a single verb/adjective token is resolved through its base form
            if (length == 1 && (toks[i].pos == "動詞" || toks[i].pos == "形容詞") &&
                !cannotStandAlone(toks[i].surface)) {
                val mbase = toks[i].base
                val msurf = toks[i].surface
                // An inflected token always takes its base-form entry. An uninflected one does so
                // only when no span matched.
                val dictOnly = entryFor(mbase, toks[i])?.takeIf { mbase != msurf || matched == null }
                if (dictOnly != null)
                    matched =
                        if (mbase != msurf)
                            Resolved(
                                mbase,
                                dictOnly,
                                candidatesFor(msurf, mbase).firstOrNull { it.base == mbase }?.let { collapseChain(it.tags) } ?: emptyList())
                        else Resolved(mbase, dictOnly, emptyList())
            }
            // a grouped span led by a verb/adjective keeps that token's base when it deinflects to it
            if (length > 1 && matched != null && matched!!.base != toks[i].base) {
                // An empty mbase means the lead is neither a verb nor an adjective, so the
                // override is skipped.
                val mbase = if (toks[i].pos == "動詞" || toks[i].pos == "形容詞") toks[i].base else ""
                if (mbase.isNotEmpty()) {
                    val dictOnly = entryFor(mbase, toks[i])
                    if (dictOnly != null) {
                        val surf = span.joinToString("") { it.surface }
                        val hit = candidatesFor(surf, mbase).firstOrNull { it.base == mbase }
                        if (hit != null) matched = Resolved(mbase, dictOnly, collapseChain(hit.tags))
                    }
                }
            }
            // an orphaned stem gets no entry
            if (length == 1 && orphanStem(toks[i], i + 1 < n && followedByAuxiliary(toks[i], toks[i + 1]))) matched = null
            // an unresolved verb/adjective is grouped with its auxiliaries
            if (matched == null && (toks[i].pos == "動詞" || toks[i].pos == "形容詞") && !cannotStandAlone(toks[i].surface) &&
                !orphanStem(toks[i], i + 1 < n && followedByAuxiliary(toks[i], toks[i + 1]))) {
                val bentry = entryFor(toks[i].base, toks[i])
                if (bentry != null) {
                    val mb = groupFallback(toks, i)
                    // When the base has no dictionary entry the token is not grouped and stays
                    // unmatched with length 1.
                    if (mb.chain != null) {
                        span = toks.subList(i, i + mb.length)
                        matched = Resolved(mb.base, bentry, mb.chain)
                        length = mb.length
                    }
                }
            }
            val surf = span.joinToString("") { it.surface }
            val reading = span.joinToString("") { it.reading }
            val subR = span.map { it.reading }
            val base = run {
                val r = matched
                if (r != null) r.base
                // fragments and orphaned stems show their surface
                else if (cannotStandAlone(surf) || (span.size == 1 && orphanStem(toks[i], i + 1 < n && followedByAuxiliary(toks[i], toks[i + 1])))) surf
                else toks[i].base
            }
            val infl = matched?.chain ?: emptyList()
            val entry = matched?.entry
            out.add(Segment(surf, base, reading, subR, infl, entry))
            // length is at least 1, so the loop always advances. After grouping it spans every
            // absorbed token.
            i += length
        }
        return out
    }
}
