package com.jalnonia.v2

/**
 * One pointer event in view coordinates, as the activity received it (App turns it into the
 * UI's rotated frame). [action] is a MotionEvent.ACTION_* constant; [timeMs] is the event's uptime.
 */
data class Touch(val action: Int, val x: Float, val y: Float, val timeMs: Long)
