package com.jalnonia.v2

/** card action: report the AI answer when it's shown, otherwise flag the current item. */
internal class DrawCardAction(private val answerShown: Boolean, private val state: ReaderState, private val app: App) : () -> Unit {
    /**
     * answerShown is fixed when the action is built, not read at tap time.
     */
    override fun invoke() { if (answerShown) state.ai.report(app) else state.flagCurrent() }
}
