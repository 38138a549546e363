package com.jalnonia.v2

import com.jalnonia.Ai
import com.jalnonia.Diag
import kotlin.concurrent.thread

/// The "Ask AI" section of a word card. It asks Ai.explain on a background
/// thread and keeps the answer, which the card draws as a body that can be
/// scrolled when it is longer than the space it gets.
class CardAi(private val tag: String) {
    /// What is asked about: the sentence, its context, the word and where
    /// it came from.
    data class Ask(
        val sentence: String,
        val context: String,
        val word: String?,
        val source: Ai.Source,
        val title: String,
        val synopsis: String = "",
        val names: List<String> = emptyList()
    )

    @Volatile var state = 0; private set    // 0 = not asked, 1 = asking, 2 = answer, 3 = failed
    @Volatile var text: String? = null; private set
    /// Bumped on every toggle and on clear, so an answer that lands
    /// after its card has been closed is dropped rather than attached
    /// to the next word.
    @Volatile private var gen = 0
    /// The question [report] sends along with the answer.
    private var asked: Ask? = null
    @Volatile var reportState = 0; private set    // 0 = none, 1 = sending, 2 = sent, 3 = failed

    /// The section's own scroll, in lines.
    var scroll = 0; private set
    private var maxScroll = 0
    private var lineH = 0f
    private var dragRest = 0f

    /// Whether a server is ready to answer.
    fun available(app: App) = Ai.serverReady(app.api)

    val open: Boolean get() = text != null || state == 1
    val answerShown: Boolean get() = text != null && state == 2

    fun clear() {
        gen++
        text = null
        state = 0
        scroll = 0
        dragRest = 0f
    }

    /// Takes the body's scroll range and line height from this frame's
    /// drawing and keeps the scroll inside that range.
    fun drawn(hit: DictCard.Hit) {
        maxScroll = hit.bodyMaxScroll
        lineH = hit.bodyLineH
        scroll = scroll.coerceIn(0, maxScroll)
    }

    fun scrollBy(lines: Int) { scroll = (scroll + lines).coerceIn(0, maxScroll) }

    fun dragBy(dy: Float) {
        if (lineH <= 0f) return
        dragRest += dy
        val n = (dragRest / lineH).toInt()
        if (n != 0) { dragRest -= n * lineH; scrollBy(n) }
    }

    /// Press it to open it; press again to close it and go back to the
    /// card. Pressing while it is asking does nothing.
    fun toggle(app: App, ask: () -> Ask?) {
        if (state == 1) return
        if (text != null) { clear(); return }
        val api = app.api ?: return
        val a = ask() ?: return
        val g = ++gen
        asked = a
        state = 1
        scroll = 0
        reportState = 0
        thread(name = "$tag") {
            // A Failure's message is shown as it is.
            val (out, s) = try {
                Pair(Ai.explain(app.context, api, a), 2)
            } catch (e: Ai.Failure) {
                Pair(e.message, 3)
            } catch (e: Exception) {
                Diag.report("$tag", e)
                Pair("Failed: ${e.javaClass.simpleName}", 3)
            }
            if (g == gen) {
                text = out
                state = s
            }
        }
    }

    /// Lets the reader report the shown answer with one of
    /// Ai.REPORT_REASONS. Does nothing while a report is being sent or
    /// once one has been sent.
    fun report(app: App) {
        if (reportState == 1 || reportState == 2) return
        val answer = text ?: return
        val a = asked ?: return
        val choose = app.onPromptChoice ?: return
        choose(
            "Report this answer",
            Ai.REPORT_REASONS.map { it.second },
            -1
        ) { i ->
            if (i != null) {
                reportState = 1
                thread(name = "$tag-ai-report") {
                    val out = try {
                        if (Ai.report(
                                app.context, Ai.REPORT_REASONS[i].first,
                                a.sentence, a.word, a.title, answer
                            )
                        ) 2 else 3
                    } catch (e: Exception) {
                        Diag.report("ai:report", e); 3
                    }
                    reportState = out
                    Diag.toast(
                        if (reportState == 2) "Report sent. Thank you." else "The report could not be sent.",
                        reportState == 2
                    )
                }
            }
        }
    }

    /// The section as the card draws it.
    fun body(app: App): DictCard.Body =
        when {
            // Names the server answering, when it names itself.
            state == 1 -> DictCard.Body(
                listOf("Asking ${Ai.serverModel ?: "the server"}")
            )
            text != null -> DictCard.Body(
                text!!.split('\n'), scroll, error = state == 3,
                onDrag = { dragBy(it) }
            )
            else -> DictCard.Body()
        }
}
