/*
 * Gives the width of one character as its measured text width plus extra spacing scaled by
 * density.
 */
package com.jalnonia.v2

internal class CueLayoutLineWidth(
    private val rc: RC,
    private val fontSize: Int,
    private val state: PlayerState,
) : (Char) -> Float {
    override fun invoke(ch: Char): Float =
        rc.measureText(ch.toString(), fontSize) + state.deltaSpacing * rc.density
}
