/*
 * Tests whether a cue overlaps the inclusive lo..hi span; touching endpoints count.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

internal class XrtCueInRange(private val lo: Long, private val hi: Long) : (OrosApi.XRTCue) -> Boolean {
    override fun invoke(it: OrosApi.XRTCue): Boolean = it.endMs >= lo && it.startMs <= hi
}
