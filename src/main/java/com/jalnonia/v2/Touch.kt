package com.jalnonia.v2

/**
 * One pointer event in UI coordinates, as the activity received it. [action] is a
 * MotionEvent.ACTION_* constant; [timeMs] is the event's uptime.
 */
data class Touch(val action: Int, val x: Float, val y: Float, val timeMs: Long, val pointerId: Int = 0)
