/*
 * Orders cues ascending by startMs; equal starts compare as zero, so a stable sort keeps their
 * input order.
 */
package com.jalnonia.v2

import com.jalnonia.local.EmbeddedSubs

/** Orders cues by start time. */
internal class CueStartComparator : Comparator<EmbeddedSubs.Cue> {
    override fun compare(a: EmbeddedSubs.Cue, b: EmbeddedSubs.Cue): Int =
        compareValues(a.startMs, b.startMs)
}
