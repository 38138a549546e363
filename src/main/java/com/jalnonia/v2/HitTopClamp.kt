package com.jalnonia.v2

/** Overlay top = just above the subtitle, never off the top edge. */
internal class HitTopClamp(
    private val subTop: Float,
    private val rc: RC,
) : (Float) -> Pair<Float, Float> {
    /**
     * Example: subTop 100, h 90 and dp(8f) = 8 give 2, which is raised to 8.
     */
    override fun invoke(h: Float): Pair<Float, Float> =
        (subTop - h - rc.dp(8f)).coerceAtLeast(rc.dp(8f)) to h
}
