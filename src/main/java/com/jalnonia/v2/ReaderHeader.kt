package com.jalnonia.v2

/** Header of a reader document: optional image and audio sources, the audio
 *  length in seconds and a byline. */
class ReaderHeader(
    val imageOf: Pair<String, String>? = null,
    val audioOf: Pair<String, String>? = null,
    val audioSeconds: Float = 0f,
    val byline: String = "",
) {
    /** UV rectangle and pixel size of a slot. */
    class Slot(
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val w: Int, val h: Int,
    )
}
