/*
 * Returns a cue's words wrapped as a lazily iterated Sequence.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

internal object XrtCueWords : (OrosApi.XRTCue) -> Sequence<OrosApi.XRTWord> {
    override fun invoke(cue: OrosApi.XRTCue): Sequence<OrosApi.XRTWord> = cue.words.asSequence()
}
