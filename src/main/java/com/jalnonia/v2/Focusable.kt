package com.jalnonia.v2

/**
 * One focus node: a rectangle that a controller can rest on, identified by a
 * caller-chosen id.
 */
class Focusable(
    val id: String,
    val x: Float, val y: Float, val w: Float, val h: Float,
    /** Which layer this belongs to; higher layers take precedence. */
    val layer: Int,
    /** Whether focus should land here first. */
    val initial: Boolean,
    /** Whether to draw the focus outline. */
    val ring: Boolean,
    /** When true for a [Dir], this node handles that direction itself instead of moving focus. */
    val captures: (Dir) -> Boolean,
    val action: () -> Unit,
    /** Whether directional navigation may land on this node. */
    val navigable: Boolean = true,
    /** If present, this node is a continuous 1D pad. */
    val onDrag: ((Float) -> Unit)? = null,
) {
    /**
     * Computed on each read, so navigation always sees the current rectangle.
     */
    val cx: Float get() = x + w / 2f
    val cy: Float get() = y + h / 2f
}
