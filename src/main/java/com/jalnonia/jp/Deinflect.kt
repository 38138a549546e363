/*
 * Reduces an inflected Japanese word to candidate dictionary forms by repeatedly stripping known
 * suffixes and looking up each intermediate form in a Dict. RULES is a fixed table of suffix
 * rewrites, built once when the object initializes. Its helpers attach the word-class set implied
 * by each rule's target ending. deinflect walks this table depth first from the input word and
 * records every form the dictionary knows. Each record carries the chain of tags that led to it
 * and the classes of the last rule applied. Rules chain freely, so one word can pass through a
 * contraction, then an auxiliary, then a base conjugation.
 */
package com.jalnonia.jp

object Deinflect {
    /**
     * A suffix rewrite: a form ending in from has that suffix replaced by to and gains tag. The
     * rule is skipped when the remaining stem ends with any string in notAfter, and classes, which
     * may be null, are carried to the rewritten form.
     */
    data class Rule(val from: String, val to: String, val tag: String,
                    val notAfter: Set<String> = emptySet(),
                    val classes: Set<String>? = null)
    /**
     * A dictionary hit. base is the form that matched, and tags lists rule tags in the order
     * applied, starting from the input word. classes are those of the last rule applied, or null
     * when no rule was applied or that rule had none.
     */
    data class Candidate(val base: String, val tags: List<String>, val entry: DictEntry,
                         val classes: Set<String>? = null)

    /**
     * One pending search state; at each step its classes replace the parent's rather than
     * combining with them.
     */
    private data class Node(val form: String, val tags: List<String>, val classes: Set<String>?)

    /**
     * Separators for the seen key in deinflect, joining form, tag list and class hash into one
     * string; distinct states stay distinct as long as no form or tag contains these characters.
     */
    private const val SEP = "\u0000"
    private const val TAG_SEP = "\u0001"

    /**
     * Searches with an explicit stack, so rules pushed later are explored first, and hits for the
     * input word itself are listed first. Every state reached is looked up, not only the deepest,
     * so one word can yield several candidates. For example, 食べている gives 食べて with [ている] and then
     * 食べる with [ている, te]. Each push adds exactly one tag, so maxDepth bounds the search even where
     * rules could cycle.
     */
    fun deinflect(word: String, dict: Dict, maxDepth: Int = 8): List<Candidate> {
        val out = mutableListOf<Candidate>()
        val seen = mutableSetOf<String>()
        val stack = ArrayDeque<Node>()
        stack.addLast(Node(word, emptyList(), null))
        while (stack.isNotEmpty()) {
            val (cur, tags, cls) = stack.removeLast()
            // Duplicate states reached by different rule paths are expanded once. A state only
            // counts as the same when form, tag sequence and class hash all match; a null class
            // set hashes to 0.
            if (!seen.add(cur + SEP + tags.joinToString(TAG_SEP) + SEP + cls.hashCode())) continue
            // With the default 8, a state carrying 9 tags is dropped here before lookup. States
            // with exactly 8 tags are still looked up and expanded, but their children are dropped
            // when popped.
            if (tags.size > maxDepth) continue
            for (e in dict.candidates(cur)) {
                out.add(Candidate(cur, tags, e, cls))
            }
            for (r in RULES) {
                if (!cur.endsWith(r.from)) continue
                // Keeps every form at least one character long; for example, the bare word する
                // under the する to empty rule would otherwise become an empty string.
                if (cur.length - r.from.length + r.to.length < 1) continue
                val stem = cur.dropLast(r.from.length)
                // notAfter is tested against the stem before to is appended, so it sees exactly
                // what precedes the removed suffix.
                if (r.notAfter.any { stem.endsWith(it) }) continue
                // The new state's classes come only from this rule; dictionary entries are not
                // checked against them here.
                stack.addLast(Node(stem + r.to, tags + r.tag, r.classes))
            }
        }
        return out
    }

    // Adds a rule whose word classes are chosen from the target form.
    private fun addVerb(
        list: MutableList<Rule>, from: String, to: String, tag: String,
        notAfter: Set<String> = emptySet(),
    ): Boolean = addRule(
        list, from, to, tag, notAfter,
        when (to) {
            "い" -> ADJ
            "いく" -> IKU
            "する" -> SURU
            "ない" -> NAI
            "来る" -> KURU
            "行く" -> IKU
            else -> GODAN[to] ?: error("no class for $to")
        }
    )

    /**
     * Attaches the ichidan class set whatever the target is, so rules such as くれ to くれる get
     * classes that addVerb could not look up for that ending.
     */
    private fun addIchidan(
        list: MutableList<Rule>, from: String, to: String, tag: String,
        notAfter: Set<String> = emptySet(),
    ): Boolean = addRule(list, from, to, tag, notAfter, ICHIDAN)

    /**
     * Maps a dictionary-form final kana to its godan class codes. addVerb looks its target up
     * here, so any new godan target needs a key or building RULES throws.
     */
    val GODAN = mapOf(
        "う" to setOf("v5u", "v5u-s"), "く" to setOf("v5k", "v5k-s"),
        "ぐ" to setOf("v5g"), "す" to setOf("v5s"), "つ" to setOf("v5t"),
        "ぬ" to setOf("v5n"), "ぶ" to setOf("v5b"), "む" to setOf("v5m"),
        "る" to setOf("v5r", "v5r-i", "v5aru"),
    )
    /**
     * These sets must stay declared above RULES, because object properties initialize in
     * declaration order and RULES reads them while it is built.
     */
    val ICHIDAN = setOf("v1", "v1-s", "vk")
    val ADJ = setOf("adj-i", "adj-ix")
    val SURU = setOf("vs-i", "vs-s", "vs-c", "vs")
    val KURU = setOf("vk")
    val NAI = setOf("adj-i", "aux-adj")
    val IKU = setOf("v5k-s")

    /**
     * Leaves classes null by default. The compound-auxiliary and contraction rules use it because
     * their targets, such as て or れば, are intermediate forms rather than dictionary forms.
     */
    private fun addRule(
        list: MutableList<Rule>, from: String, to: String, tag: String,
        notAfter: Set<String> = emptySet(), classes: Set<String>? = null,
    ): Boolean =
        list.add(Rule(from, to, tag, notAfter, classes))

    /**
     * Order here sets search order in deinflect, since later rules are pushed last and popped
     * first. Many rules overlap on a suffix, so one word fans out into several guesses; only the
     * dictionary lookup decides which survive.
     */
    val RULES: List<Rule> = buildList {
        // polite / masu forms
        for ((i, u) in listOf("き" to "く", "ぎ" to "ぐ", "し" to "す", "ち" to "つ", "に" to "ぬ", "び" to "ぶ", "み" to "む", "り" to "る", "い" to "う")) {
            // Each pair swaps the continuative kana for the plain ending; for example, 書きます ends
            // with きます, leaving 書 plus く, which gives 書く.
            addVerb(this, "${i}ます", u, "polite")
            addVerb(this, "${i}ました", u, "polite+past")
            addVerb(this, "${i}ません", u, "polite+negative")
            addVerb(this, "${i}ませんでした", u, "polite+negative+past")
            addVerb(this, "${i}たい", u, "desiderative")
            addVerb(this, "${i}たかった", u, "desiderative+past")
            addVerb(this, "${i}たくない", u, "desiderative+negative") // godan only (taku + nai)
        }
        // Ichidan stems drop the suffix and take る directly, e.g. 食べます becomes 食べる.
        addIchidan(this, "ます", "る", "polite")
        addIchidan(this, "ました", "る", "polite+past")
        addIchidan(this, "ません", "る", "polite+negative")
        addIchidan(this, "ませんでした", "る", "polite+negative+past")
        addIchidan(this, "たい", "る", "desiderative")
        addIchidan(this, "たかった", "る", "desiderative+past")
        addIchidan(this, "たくない", "る", "desiderative+negative")
        // plain past/te
        addVerb(this, "った", "う", "past"); addVerb(this, "った", "つ", "past"); addVerb(this, "った", "る", "past")
        addVerb(this, "いた", "く", "past"); addVerb(this, "いだ", "ぐ", "past")
        addVerb(this, "した", "す", "past"); addVerb(this, "んだ", "ぬ", "past"); addVerb(this, "んだ", "ぶ", "past"); addVerb(this, "んだ", "む", "past")
        addIchidan(this, "た", "る", "past")
        addVerb(this, "って", "う", "te"); addVerb(this, "って", "つ", "te"); addVerb(this, "って", "る", "te")
        addVerb(this, "いて", "く", "te"); addVerb(this, "いで", "ぐ", "te"); addVerb(this, "して", "す", "te")
        addVerb(this, "んで", "ぬ", "te"); addVerb(this, "んで", "ぶ", "te"); addVerb(this, "んで", "む", "te")
        addIchidan(this, "て", "る", "te")
        // 行って/行った (irregular)
        addVerb(this, "行って", "行く", "te"); addVerb(this, "行った", "行く", "past")
        addVerb(this, "いって", "いく", "te"); addVerb(this, "いった", "いく", "past")
        // negative
        for ((a, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す", "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // For example, 書かない ends with かない and becomes 書く. The passive and causative forms in
            // this loop reuse the same a-row stem.
            addVerb(this, "${a}ない", u, "negative")
            addVerb(this, "${a}なかった", u, "negative+past")
            addVerb(this, "${a}なくて", u, "negative+te")
            addVerb(this, "${a}ず", u, "negative")
            addVerb(this, "${a}れる", u, "passive")
            addVerb(this, "${a}れた", u, "passive+past")
            addVerb(this, "${a}れ", u, "passive")
            addVerb(this, "${a}せる", u, "causative")
            addVerb(this, "${a}せた", u, "causative+past")
        }
        addIchidan(this, "ない", "る", "negative")
        addIchidan(this, "なかった", "る", "negative+past")
        // Rewrites past forms ending in なかった back to ない, so 食べなかった can also reach 食べない and then
        // 食べる on a further step.
        addVerb(this, "なかった", "ない", "past")
        addVerb(this, "なくて", "ない", "te")
        addIchidan(this, "られる", "る", "passive")
        addIchidan(this, "られた", "る", "passive+past")
        addIchidan(this, "られ", "る", "passive")
        addIchidan(this, "させる", "る", "causative")
        // potential
        for ((e, u) in listOf("え" to "う", "け" to "く", "げ" to "ぐ", "せ" to "す", "て" to "つ", "ね" to "ぬ", "べ" to "ぶ", "め" to "む", "れ" to "る")) {
            // れ-forms are not taken right after てく/でく
            val notAfterIchidan = if (e == "れ") setOf("てく", "でく") else emptySet()
            // For example, 食べてくれる ends with れる, but its stem 食べてく ends with てく, so it is not
            // turned into 食べてくる as a potential.
            addVerb(this, "${e}る", u, "potential", notAfterIchidan)
            addVerb(this, "${e}た", u, "potential+past", notAfterIchidan)
            addVerb(this, "${e}ない", u, "potential+negative", notAfterIchidan)
            // Conditional is outside that restriction, so a form ending in てくれば still yields a
            // godan る target.
            addVerb(this, "${e}ば", u, "conditional")
            // The imperative suffix is a single kana, so every word ending in, say, け yields a く
            // guess that only the dictionary lookup filters.
            addVerb(this, e, u, "imperative", notAfterIchidan)
        }
        addIchidan(this, "くれ", "くれる", "imperative")
        // volitional
        for ((o, u) in listOf("お" to "う", "こ" to "く", "ご" to "ぐ", "そ" to "す", "と" to "つ", "の" to "ぬ", "ぼ" to "ぶ", "も" to "む", "ろ" to "る")) {
            addVerb(this, "${o}う", u, "volitional")
        }
        addIchidan(this, "よう", "る", "volitional")
        addIchidan(this, "ろ", "る", "imperative")
        addIchidan(this, "よ", "る", "imperative")
        addIchidan(this, "れば", "る", "conditional")
        // adjective conditional/negative/adverbial: 高かった→高い, 高ければ→高い, 高くて→高い
        addVerb(this, "かった", "い", "past")
        addVerb(this, "くない", "い", "negative")
        addVerb(this, "くなかった", "い", "negative+past")
        addVerb(this, "くて", "い", "te")
        addVerb(this, "く", "い", "adv")
        addVerb(this, "ければ", "い", "conditional")
        // する/来る
        for ((f, w) in listOf("します" to "polite", "しました" to "polite+past", "した" to "past", "して" to "te", "しない" to "negative", "しなかった" to "negative+past", "しよう" to "volitional", "しろ" to "imperative", "すれば" to "conditional", "される" to "passive", "させる" to "causative", "しません" to "polite+negative", "したい" to "desiderative")) {
            // Every form maps to the whole する. For example, 勉強しました becomes 勉強する and can then reach
            // 勉強 through the bare する rule.
            addVerb(this, f, "する", w)
        }
        for ((f, w) in listOf("きた" to "past", "きて" to "te", "こない" to "negative", "きます" to "polite", "きました" to "polite+past", "こよう" to "volitional")) {
            // Targets are written 来る, so kana inputs such as きた rewrite to the kanji form.
            addVerb(this, f, "来る", w)
        }
        // compound auxiliaries — bare forms map to the conjugated aux (base = て-form root).
        for ((aux, w) in listOf(
            "いる" to "ている", "いた" to "ていた", "ある" to "てある", "おく" to "ておく",
            "しまう" to "てしまう", "しまった" to "てしまった", "くる" to "てくる",
            "いく" to "ていく", "みる" to "てみる", "もらう" to "てもらう", "くれる" to "てくれる", "あげる" to "てあげる",
            "る" to "てる")) {
            // The auxiliary rule stops at the て or で form, tagged with the compound, and a later
            // te rule reaches the base; 読んでいる becomes 読んで, then 読む.
            addRule(this, "て$aux", "て", w)
            addRule(this, "で$aux", "で", w)
        }
        // Contractions rebuild the て or で form first, e.g. 食べちゃう becomes 食べて, then 食べる.
        addRule(this, "ちゃう", "て", "てしまう"); addRule(this, "ちゃった", "て", "てしまう+past")
        // ちまっ matches only a word ending there; ちまった is first reached through the った to う past
        // rule, which gives ちまう.
        addRule(this, "ちまう", "て", "てしまう"); addRule(this, "ちまっ", "て", "てしまう")
        addRule(this, "じゃう", "で", "てしまう"); addRule(this, "じゃった", "で", "てしまう+past")
        addRule(this, "じまう", "で", "てしまう")
        addRule(this, "とく", "て", "ておく"); addRule(this, "といた", "て", "ておく+past")
        addRule(this, "どく", "で", "ておく")
        // なきゃ/なくちゃ/ねば/なくては obligation and ねえ/ねー contractions
        addVerb(this, "なきゃ", "ない", "obligation"); addVerb(this, "なくちゃ", "ない", "obligation")
        addVerb(this, "ねば", "ない", "obligation"); addVerb(this, "なくては", "ない", "obligation")
        // An empty tag is still appended, so these rewrites count toward maxDepth and leave an
        // empty string in Candidate.tags.
        addVerb(this, "ねえ", "ない", "")
        addVerb(this, "ねー", "ない", "")
        // Fires on every form ending in き and tags the い result with the adjective classes.
        addVerb(this, "き", "い", "attributive") // adjective attributive き → い
        // contracted conditionals: りゃ → れば etc.
        for ((c, full) in listOf("りゃ" to "れば", "きゃ" to "けば", "しゃ" to "せば", "ぎゃ" to "げば",
            "にゃ" to "ねば", "びゃ" to "べば", "みゃ" to "めば", "ちゃ" to "てば")) {
            // The result is still a conditional, so a second rule finishes it; 帰りゃ becomes 帰れば,
            // then 帰る, with two conditional tags.
            addRule(this, c, full, "conditional")
        }
        // たら/たり forms built from the plain past
        for ((past, base) in listOf(
            "った" to "う","った" to "つ","った" to "る","いた" to "く","いだ" to "ぐ","んだ" to "ぬ","んだ" to "ぶ","んだ" to "む","た" to "る","行った" to "行く","いった" to "いく",
            "かった" to "い","きた" to "来る","した" to "する","した" to "す")
        ) {
            // For example, んだ keeps stem ん and switches to だら and だり, so 読んだら becomes 読む, while った
            // keeps the たら and たり spellings.
            val stem = past.dropLast(1)
            val isDa = past.endsWith("だ")
            // past followed by たら/たり (conditional+past, listing)
            if (past == "た") {
                // Only the bare た past is ichidan. Every other pair goes through addVerb, which
                // picks classes from base, so かった gets adjective classes and した gets both する and す
                // rules.
                addIchidan(this, "${stem}たら", base, "conditional+past")
                addIchidan(this, "${stem}たり", base, "listing")
            } else {
                addVerb(this, "${stem}${if (isDa) "だら" else "たら"}", base, "conditional+past")
                addVerb(this, "${stem}${if (isDa) "だり" else "たり"}", base, "listing")
            }
        }
        // negative past たら/たり forms
        for ((past, base) in listOf("なかった" to "ない", "なかった" to "る",
            "わなかった" to "う", "かなかった" to "く", "がなかった" to "ぐ", "さなかった" to "す",
                "たなかった" to "つ", "ななかった" to "ぬ", "ばなかった" to "ぶ", "まなかった" to "む", "らなかった" to "る")
        ) {
            // Here base る means ichidan, while the ない pair uses the ない class set; 食べなかったら reaches
            // 食べる directly and 食べない through the other rule.
            if (base == "る") { addIchidan(this, "${past.dropLast(1)}たら", base, "conditional+negative+past"); addIchidan(this, "${past.dropLast(1)}たり", base, "negative+listing") }
            else { addVerb(this, "${past.dropLast(1)}たら", base, "conditional+negative+past"); addVerb(this, "${past.dropLast(1)}たり", base, "negative+listing") }
        }
        // causative+passive
        for ((a, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す", "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // For example, 書かされる becomes 書く in one step, tagged causative+passive.
            addVerb(this, "${a}される", u, "causative+passive")
            addVerb(this, "${a}された", u, "causative+passive+past")
        }
        // すぎる/やすい/にくい/はじめる/つづける/etc — attach to the continuative stem.
        for ((suffix, tag) in listOf(
            "すぎる" to "excess", "すぎ" to "excess",
            "やすい" to "easy", "にくい" to "difficult",
            "はじめる" to "start", "はじめた" to "start+past", "だす" to "start",
            "つづける" to "continue", "おわる" to "finish", "なおす" to "redo",
            "あう" to "each-other", "かける" to "partway", "そう" to "appearance")) {
            for ((i, u) in listOf("き" to "く", "ぎ" to "ぐ", "し" to "す", "ち" to "つ", "に" to "ぬ", "び" to "ぶ", "み" to "む", "り" to "る", "い" to "う")) {
                // For example, 飲みすぎる becomes 飲む. The ichidan line below turns 食べすぎる into 食べる, and
                // the lines after this loop turn 高すぎる into 高い.
                addVerb(this, "$i$suffix", u, tag)
            }
            addIchidan(this, suffix, "る", tag)
        }
        addVerb(this, "すぎる", "い", "excess"); addVerb(this, "すぎ", "い", "excess")
        addVerb(this, "そう", "い", "appearance")
        // じまった → でしまった
        addRule(this, "じまった", "で", "てしまう+past")
        // する itself
        addRule(this, "する", "", "する")
        // べき → should
        addRule(this, "べき", "", "should")
        // 勉強すべき becomes 勉強する here, while the bare べき rule also yields 勉強す.
        addVerb(this, "すべき", "する", "should")
        // contracted negative ん (行かん → 行く)
        for ((a, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す", "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // For example, 行かん becomes 行く. Many other forms also end in ん, so these rules add
            // further guesses the dictionary must reject.
            addVerb(this, "${a}ん", u, "negative")
        }
        addVerb(this, "せん", "する", "negative")
        addVerb(this, "こん", "来る", "negative")
        // te-forms built on the continuative stem
        for ((i, u) in listOf("き" to "く", "ぎ" to "ぐ", "ち" to "つ", "に" to "ぬ", "び" to "ぶ", "み" to "む", "り" to "る")) {
            addVerb(this, "${i}て", u, "te")
        }
        // negative ず
        addIchidan(this, "ず", "る", "negative")
        addVerb(this, "せず", "する", "negative")
        addVerb(this, "こず", "来る", "negative")
        addVerb(this, "来ず", "来る", "negative")
        // contracted らなきゃ/らなくちゃ
        addRule(this, "んなきゃ", "らない", "obligation")
        addRule(this, "んなくちゃ", "らない", "obligation")
        // (さ)せていただく humble request
        addVerb(this, "させていただく", "する", "causative+humble")
        addIchidan(this, "させていただく", "る", "causative+humble")
        for ((a, u) in listOf("わ" to "う", "か" to "く", "が" to "ぐ", "さ" to "す", "た" to "つ", "な" to "ぬ", "ば" to "ぶ", "ま" to "む", "ら" to "る")) {
            // For example, 書かせていただく becomes 書く.
            addVerb(this, "${a}せていただく", u, "causative+humble")
        }
    }
}
