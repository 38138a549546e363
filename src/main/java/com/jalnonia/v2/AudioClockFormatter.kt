/*
 * Turns seconds into "m:ss"; 75.9 truncates to 75, giving "1:15"; negatives show "0:00".
 */
package com.jalnonia.v2

/** elapsed-time label "m:ss". */
private object AudioClockFormatter : (Float) -> String {
    override fun invoke(t: Float): String { val n = t.toInt().coerceAtLeast(0); return "${n / 60}:${(n % 60).toString().padStart(2, '0')}" }
}
