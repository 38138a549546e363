package com.jalnonia.v2

import com.jalnonia.SrtParser

/** Cue text on a single line, trimmed. */
internal object CueAroundText : (SrtParser.Cue) -> CharSequence {
    /**
     * Line breaks become single spaces, then outer whitespace is removed.
     */
    override fun invoke(cue: SrtParser.Cue): CharSequence = cue.text.replace('\n', ' ').trim()
}
