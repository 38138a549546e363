/*
 * Parses JLPT exam and manifest JSON into a nested content model, groups sections into timed
 * blocks, scores answers against a key, and keeps a local progress store. Progress holds the
 * latest answer per question and the latest attempt per exam and block, merged last-writer-wins on
 * the update time t, plus pending queues of local changes waiting to be pushed. Local edits go
 * through set/setAttempt, which merge and queue; server data arrives through
 * parseServer/parseServerAttempts and is fed to merge/mergeAttempt;
 * acknowledge/acknowledgeAttempts then drop queued entries that a pushed copy covers. toJson and
 * fromJson round-trip the whole store, pending queues included, as one JSON object.
 */
package com.jalnonia

import org.json.JSONArray
import org.json.JSONObject

/**
 * JLPT exam model: parsing, time blocks, scoring and the answer/attempt
 * progress store with its JSON forms.
 */
object Jlpt {

    // ---------- content model ----------
    data class Question(val n: Int, val stem: String, val choices: List<String>,
                        val nc: Int, val a: Int, val img: String?) {
        /**
         * Listed choices win over nc: with three choice texts the count is 3 whatever nc says,
         * while empty choices with nc=4 gives 4.
         */
        val choiceCount: Int get() = if (choices.isNotEmpty()) choices.size else nc
    }
    /**
     * parseExam stores null, never an empty string, for a missing or empty intro, passage or img.
     */
    data class Group(val intro: String?, val passage: String?, val img: String?,
                     val qs: List<Question>)
    /**
     * The number n goes into qkey, so two mondai sharing n in one section would produce colliding
     * question keys.
     */
    data class Mondai(val n: Int, val inst: String, val groups: List<Group>)
    /**
     * A timeMin of zero or less makes the section join the preceding block, and audio sections are
     * left out of writtenQuestions and so of score(exam, ...).
     */
    data class Section(val id: String, val title: String, val timeMin: Int,
                       val audio: Boolean, val mondai: List<Mondai>)
    data class Exam(val id: String, val label: String, val sections: List<Section>,
                    val expl: Map<String, List<String>>) {

        /** Stable question identity. */
        fun qkey(section: Section, mondai: Mondai, q: Question): String =
            Jlpt.qkey(section.id, mondai.n, q.n)

        /** Every written (non-audio) question with its identity. */
        fun writtenQuestions(): List<Pair<String, Question>> =
            sections.filter { !it.audio }.flatMap { s ->
                s.mondai.flatMap { m -> m.groups.flatMap { g ->
                    g.qs.map { q -> Jlpt.qkey(s.id, m.n, q.n) to q }
                } }
            }
    }

    /** Stable question identity, also used as the sync key. */
    fun qkey(sectionId: String, mondai: Int, n: Int) = "$sectionId-m$mondai-q$n"

    /**
     * Manifest entry: exam id/label/explanation flag plus the answer key
     * (qkey → correct choice).
     */
    data class ExamMeta(val id: String, val label: String, val hasExpl: Boolean,
                        val key: Map<String, Int> = emptyMap())

    /**
     * Expects a top-level JSON array; each entry must carry "id" or getString throws, the label
     * falls back to the id, and "expl" defaults to false.
     */
    fun parseManifest(json: String): List<ExamMeta> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Answer-key values that are missing or not integers become 0 through optInt.
            val key = HashMap<String, Int>()
            o.optJSONObject("key")?.let { k ->
                for (q in k.keys()) key[q] = k.optInt(q, 0)
            }
            ExamMeta(o.getString("id"), o.optString("label", o.getString("id")),
                o.optBoolean("expl", false), key)
        }
    }

    // ---------- answer progress ----------
    data class Row(val exam: String, val qkey: String, val a: Int, val t: Long)

    // ---------- section-block attempts ----------
    // One attempt per exam × block: a start (s) and an optional end (e) in
    // epoch ms, plus the update time (t) used for last-writer-wins merging.
    data class Attempt(val exam: String, val block: String, val s: Long, val e: Long,
                       val t: Long) {
        /**
         * An attempt with s=0 and e=0 is neither running nor submitted.
         */
        val running get() = s > 0 && e == 0L          // started, not yet submitted
        val submitted get() = e > 0                    // has an end time
        /**
         * The 60_000L literal makes the product a Long, so s=1_000_000 with 25 minutes gives
         * 2_500_000 without Int overflow.
         */
        fun deadline(minutes: Int) = s + minutes * 60_000L
        /** Elapsed ms: to submission, or to `now` while still in progress. */
        fun used(now: Long) = (if (e > 0) e else now) - s
    }

    class Progress {
        /**
         * Maps exam, then qkey, to the chosen answer paired with its update time t.
         */
        private val answers = HashMap<String, HashMap<String, Pair<Int, Long>>>()
        /**
         * Keyed by "exam|qkey", so a second local change to the same question replaces the queued
         * row rather than adding another; values keep first-insertion order.
         */
        private val pending = LinkedHashMap<String, Row>()

        /**
         * Returns 0 when the question has no stored answer, the same value used for an explicit
         * clear.
         */
        fun answer(exam: String, qkey: String): Int =
            answers[exam]?.get(qkey)?.first ?: 0

        /** Latest answer per question with a real pick (a=0 means unanswered). */
        fun answersFor(exam: String): Map<String, Int> =
            answers[exam]?.filterValues { it.first != 0 }?.mapValues { it.value.first } ?: emptyMap()

        /**
         * The row is merged first so reads see it at once, and it is queued even if merge rejected
         * it because the stored t was not older; a=0 records a clear that answersFor then hides.
         */
        fun set(exam: String, qkey: String, a: Int, now: Long): Row {
            val row = Row(exam, qkey, a, now)
            merge(row); pending["$exam|$qkey"] = row; return row
        }

        /**
         * Only a strictly newer t replaces the stored answer: with (2, t=100) stored, an incoming
         * (3, t=100) is ignored while (3, t=101) wins.
         */
        fun merge(row: Row) {
            val m = answers.getOrPut(row.exam) { HashMap() }
            val cur = m[row.qkey]
            if (cur == null || row.t > cur.second) m[row.qkey] = row.a to row.t
        }

        fun pendingRows(): List<Row> = pending.values.toList()

        /**
         * Keyed by "exam|block", holding the newest attempt by t; pendingAtt mirrors pending for
         * attempts.
         */
        private val attempts = HashMap<String, Attempt>()           // "exam|block" -> latest
        private val pendingAtt = LinkedHashMap<String, Attempt>()

        fun attempt(exam: String, block: String): Attempt? = attempts["$exam|$block"]
        fun attemptsFor(exam: String): List<Attempt> = attempts.values.filter { it.exam == exam }
        /**
         * Same merge-then-queue order as set, so the queued attempt is kept even if an equal or
         * newer one is already stored.
         */
        fun setAttempt(a: Attempt) { mergeAttempt(a); pendingAtt["${a.exam}|${a.block}"] = a }
        fun mergeAttempt(a: Attempt) {
            val k = "${a.exam}|${a.block}"
            val cur = attempts[k]
            // Ties on t keep the stored attempt, matching merge for answers.
            if (cur == null || a.t > cur.t) attempts[k] = a
        }
        fun pendingAttempts(): List<Attempt> = pendingAtt.values.toList()
        /** Ack pushed attempts unless a newer local one arrived meanwhile. */
        fun acknowledgeAttempts(rows: List<Attempt>) {
            for (r in rows) {
                val k = "${r.exam}|${r.block}"
                // Example: an attempt pushed with t=100 while the user has since queued t=120
                // leaves the t=120 entry pending for the next push.
                pendingAtt[k]?.let { if (it.t <= r.t) pendingAtt.remove(k) }
            }
        }

        /** Ack pushed rows unless superseded; newer local stays pending. */
        fun acknowledge(rows: List<Row>) {
            for (r in rows) {
                val k = "${r.exam}|${r.qkey}"
                // Rows not found in pending are ignored, so acknowledging the same batch twice has
                // no effect.
                pending[k]?.let { if (it.t <= r.t) pending.remove(k) }
            }
        }

        /**
         * Produces
         * {"answers":{exam:{qkey:{a,t}}},"pending":[rows],"attempts":[...],"pendingAttempts":[...]},
         * the shape fromJson reads back.
         */
        fun toJson(): String {
            val o = JSONObject()
            val ans = JSONObject()
            answers.forEach { (exam, m) ->
                val eo = JSONObject()
                m.forEach { (q, at) -> eo.put(q, JSONObject().put("a", at.first).put("t", at.second)) }
                ans.put(exam, eo)
            }
            o.put("answers", ans)
            val pa = JSONArray()
            pending.values.forEach { r ->
                pa.put(JSONObject().put("exam", r.exam).put("qkey", r.qkey).put("a", r.a).put("t", r.t))
            }
            o.put("pending", pa)
            o.put("attempts", attemptsJsonArray(attempts.values))
            o.put("pendingAttempts", attemptsJsonArray(pendingAtt.values))
            return o.toString()
        }

        companion object {
            /**
             * A null, empty or unparseable input yields an empty Progress instead of throwing.
             */
            fun fromJson(json: String?): Progress {
                val p = Progress()
                if (json.isNullOrEmpty()) return p
                // The return inside the catch leaves fromJson itself, handing back the empty
                // store.
                val o = try { JSONObject(json) } catch (e: Exception) { return p }
                o.optJSONObject("answers")?.let { ans ->
                    for (exam in ans.keys()) {
                        val eo = ans.optJSONObject(exam) ?: continue
                        for (q in eo.keys()) {
                            val at = eo.optJSONObject(q) ?: continue
                            // Stored answers go through merge, so missing "a" or "t" fields load
                            // as 0.
                            p.merge(Row(exam, q, at.optInt("a", 0), at.optLong("t", 0)))
                        }
                    }
                }
                o.optJSONArray("pending")?.let { pa ->
                    for (i in 0 until pa.length()) {
                        val r = pa.optJSONObject(i) ?: continue
                        val row = Row(r.optString("exam"), r.optString("qkey"), r.optInt("a", 0), r.optLong("t", 0))
                        // Pending rows are placed straight into the queue without merging, and any
                        // row lacking exam or qkey is dropped.
                        if (row.exam.isNotEmpty() && row.qkey.isNotEmpty()) p.pending["${row.exam}|${row.qkey}"] = row
                    }
                }
                o.optJSONArray("attempts")?.let { for (a in parseAttemptArray(it)) p.mergeAttempt(a) }
                // Pending attempts are queued directly and not merged into attempts, which
                // setAttempt has already updated before saving.
                o.optJSONArray("pendingAttempts")?.let { for (a in parseAttemptArray(it)) p.pendingAtt["${a.exam}|${a.block}"] = a }
                return p
            }

            private fun attemptsJsonArray(list: Collection<Attempt>): JSONArray {
                val arr = JSONArray()
                list.forEach { a ->
                    arr.put(JSONObject().put("exam", a.exam).put("block", a.block)
                        .put("s", a.s).put("e", a.e).put("t", a.t))
                }
                return arr
            }
            private fun parseAttemptArray(arr: JSONArray): List<Attempt> =
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Entries that are not objects, or that lack exam or block, are skipped;
                    // missing times become 0.
                    Attempt(o.optString("exam"), o.optString("block"), o.optLong("s", 0), o.optLong("e", 0), o.optLong("t", 0)).takeIf { it.exam.isNotEmpty() && it.block.isNotEmpty() }
                }
            /** Parse server attempts `{exam: {block: {s,e,t}}}`. */
            fun parseServerAttempts(json: String): List<Attempt> {
                // Unlike fromJson, malformed input throws here; non-object entries are skipped and
                // missing s, e or t read as 0.
                val o = JSONObject(json)
                val out = ArrayList<Attempt>()
                for (exam in o.keys()) {
                    val eo = o.optJSONObject(exam) ?: continue
                    for (b in eo.keys()) {
                        val v = eo.optJSONObject(b) ?: continue
                        out += Attempt(exam, b, v.optLong("s", 0), v.optLong("e", 0), v.optLong("t", 0))
                    }
                }
                return out
            }
            /**
             * Wraps the attempts as {"rows":[...]}, the same envelope rowsToJson uses for answers.
             */
            fun attemptsToJson(rows: List<Attempt>): String =
                JSONObject().put("rows", attemptsJsonArray(rows)).toString()
            /** Parse server answers `{exam: {qkey: {a, t}}}` into rows. */
            fun parseServer(json: String): List<Row> {
                // Walks the nested exam and qkey objects into flat rows for merge; non-object
                // entries are skipped.
                val o = JSONObject(json)
                val out = ArrayList<Row>()
                for (exam in o.keys()) {
                    val eo = o.optJSONObject(exam) ?: continue
                    for (q in eo.keys()) {
                        val at = eo.optJSONObject(q) ?: continue
                        out += Row(exam, q, at.optInt("a", 0), at.optLong("t", 0))
                    }
                }
                return out
            }

            fun rowsToJson(rows: List<Row>): String {
                val arr = JSONArray()
                rows.forEach { r ->
                    arr.put(JSONObject().put("exam", r.exam).put("qkey", r.qkey).put("a", r.a).put("t", r.t))
                }
                return JSONObject().put("rows", arr).toString()
            }
        }
    }

    // ---------- scoring ----------
    data class Score(val answered: Int, val correct: Int, val total: Int)

    /**
     * Builds the key from written questions only, so audio sections never count; if two questions
     * share a qkey, associate keeps the last one.
     */
    fun score(exam: Exam, answers: Map<String, Int>): Score =
        score(exam.writtenQuestions().associate { (k, q) -> k to q.a }, answers)

    /**
     * total is the key size; missing or zero answers count as unanswered, and answers for keys not
     * in the key are ignored. Example: key {a:1,b:2,c:3} with answers {a:1,b:3,x:2} gives answered
     * 2, correct 1, total 3.
     */
    fun score(key: Map<String, Int>, answers: Map<String, Int>): Score {
        var ans = 0; var cor = 0
        key.forEach { (k, right) ->
            val a = answers[k] ?: 0
            if (a != 0) { ans++; if (a == right) cor++ }
        }
        return Score(ans, cor, key.size)
    }

    // ---------- section blocks ----------
    /**
     * One or more consecutive sections of an exam timed against one clock.
     */
    data class Block(val id: String, val title: String, val minutes: Int,
                     val sections: List<Section>) {
        /**
         * Membership is checked by section id, not by object equality.
         */
        fun contains(s: Section) = sections.any { it.id == s.id }
        /** Question keys of every question in the block. */
        val qkeys: List<String> by lazy {
            // Computed once on first access and, unlike writtenQuestions, includes audio sections.
            sections.flatMap { s -> s.mondai.flatMap { m -> m.groups.flatMap { g ->
                g.qs.map { q -> Jlpt.qkey(s.id, m.n, q.n) }
            } } }
        }
    }

    /**
     * Partition sections into time blocks. A section without a time of its
     * own (timeMin <= 0) joins the preceding block; the block's time is that
     * of its first section.
     */
    fun blocks(sections: List<Section>): List<Block> {
        // Example: vocab (30), grammar (0), reading (70), listening (40) yield three blocks: vocab
        // with grammar for 30 minutes, reading for 70, and listening for 40. A first section with
        // no time starts its own block of 0 minutes.
        val groups = ArrayList<MutableList<Section>>()
        for (s in sections) {
            // The emptiness check stops a leading untimed section from calling last() on an empty
            // list.
            if (groups.isNotEmpty() && s.timeMin <= 0) groups.last().add(s)
            else groups.add(arrayListOf(s))
        }
        return groups.map { g ->
            Block(id = g.first().id,
                  title = g.joinToString("・") { shortTitle(it) },
                  minutes = g.first().timeMin,
                  sections = g)
        }
    }

    /**
     * Known section ids map to fixed short labels; any other id falls back to the section title.
     */
    fun shortTitle(s: Section) = when (s.id) {
        "listening" -> "聴解"
        "vocab" -> "文字・語彙"
        "grammar" -> "文法"
        "reading" -> "読解"
        else -> s.title
    }

    // ---------- exam parsing ----------
    /**
     * Parse an exam file: sections → mondai → groups → questions, plus the
     * per-key explanation lines.
     */
    fun parseExam(json: String): Exam {
        // Missing exam, section, mondai or question ids and numbers throw from getString/getInt,
        // while missing arrays become empty lists and missing strings fall back to defaults.
        val o = JSONObject(json)
        val sections = o.optJSONArray("sections")?.let { sa ->
            (0 until sa.length()).map { si ->
                val s = sa.getJSONObject(si)
                Section(
                    id = s.getString("id"),
                    title = s.optString("title", s.getString("id")),
                    timeMin = s.optInt("time", 0),
                    audio = s.optBoolean("audio", false),
                    mondai = s.optJSONArray("mondai")?.let { ma -> (0 until ma.length()).map { mi ->
                        val m = ma.getJSONObject(mi)
                        Mondai(
                            n = m.getInt("n"),
                            inst = m.optString("inst", ""),
                            groups = m.optJSONArray("groups")?.let { ga -> (0 until ga.length()).map { gi ->
                                val g = ga.getJSONObject(gi)
                                Group(
                                    intro = g.optString("intro", "").ifEmpty { null },
                                    passage = g.optString("passage", "").ifEmpty { null },
                                    img = g.optString("img", "").ifEmpty { null },
                                    qs = g.optJSONArray("qs")?.let { qa -> (0 until qa.length()).map { qi ->
                                        val q = qa.getJSONObject(qi)
                                        Question(
                                            n = q.getInt("n"),
                                            stem = q.optString("stem", ""),
                                            choices = q.optJSONArray("c")?.let { ca ->
                                                (0 until ca.length()).map { ca.getString(it) } } ?: emptyList(),
                                            nc = q.optInt("nc", 0),
                                            a = q.optInt("a", 0),
                                            img = q.optString("img", "").ifEmpty { null },
                                        )
                                    } } ?: emptyList(),
                                )
                            } } ?: emptyList(),
                        )
                    } } ?: emptyList(),
                )
            }
        } ?: emptyList()
        // Non-array explanation values are skipped, and unreadable entries inside an array become
        // empty strings.
        val expl = HashMap<String, List<String>>()
        o.optJSONObject("expl")?.let { eo ->
            for (k in eo.keys()) {
                val a = eo.optJSONArray(k) ?: continue
                expl[k] = (0 until a.length()).map { a.optString(it, "") }
            }
        }
        // The label falls back to the exam id when absent.
        return Exam(o.getString("id"), o.optString("label", o.getString("id")), sections, expl)
    }
}
