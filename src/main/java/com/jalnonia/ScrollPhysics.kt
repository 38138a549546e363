package com.jalnonia

import kotlin.math.abs

/**
 * Advances a scroll offset once per frame. A pending snap target pulls the offset toward it by a
 * fraction of the remaining gap; otherwise velocity moves it, with 0.95 friction per step and
 * clamping to min..max. update returns true while motion continues.
 */
class ScrollPhysics {
    var offset = 0f
    var velocity = 0f
    var min = 0f
    var max = 0f

    private var snapTarget = Float.NaN

    fun fling(v: Float) { velocity = v; snapTarget = Float.NaN }
    fun snapTo(target: Float) { snapTarget = target.coerceIn(min, max); velocity = 0f }

    fun update(dt: Float): Boolean {
        if (!snapTarget.isNaN()) {
            val diff = snapTarget - offset
            if (abs(diff) < 1f) { offset = snapTarget; snapTarget = Float.NaN; return false }
            // At dt 0.016 each step covers 16% of the gap; at dt 0.1 or more it covers the whole
            // gap.
            val t = (dt * 10f).coerceAtMost(1f)
            offset += diff * t
            return true
        } else {
            if (abs(velocity) < 1f) { velocity = 0f; return false }
            offset += velocity * dt
            velocity *= 0.95f // simple friction
            if (offset < min) { offset = min; velocity = 0f }
            if (offset > max) { offset = max; velocity = 0f }
            return true
        }
    }
}
