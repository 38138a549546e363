package com.jalnonia.v2

import kotlin.math.abs

/**
 * Tracks which [Focusable] has focus and turns directional and SELECT actions into
 * focus moves and activations while a [FocusRegistry] has navigable nodes.
 */
class FocusManager {

    var focusedId: String? = null
        private set

    /** The last node that directional navigation moved focus to. */
    var lastTargetId: String? = null

    fun reset() { focusedId = null; lastTargetId = null }

    /** Move to a known node. */
    fun focusOn(id: String?) { focusedId = id; lastTargetId = null }

    /**
     * Walk [actions] against [registry]. A directional action either moves focus to the
     * nearest neighbour or, when the focused node captures that direction, is passed on;
     * SELECT activates the focused node. Returns the actions that were not consumed.
     * With no navigable nodes, every action is passed on.
     */
    fun process(actions: List<Action>, registry: FocusRegistry): List<Action> {
        // The registry's navigable list is only layer-filtered, so nodes flagged non-navigable are
        // dropped here.
        val live = registry.navigable.filter { it.navigable }
        if (live.isEmpty()) return actions
        // Focus that no longer points at a live node falls back to the seed or the top-left node.
        if (live.none { it.id == focusedId }) focusedId = (registry.seed ?: topLeftMost(live))?.id

        val rest = ArrayList<Action>(actions.size)
        for (action in actions) {
            val dir = action.toDir()
            when {
                action == Action.SELECT -> {
                    // SELECT with no focused node is passed on.
                    val cur = live.firstOrNull { it.id == focusedId }
                    if (cur != null) cur.action() else rest.add(action)
                }
                dir != null -> {
                    // Looked up again for each action because an earlier action in the same batch
                    // may have moved focus.
                    val cur = live.firstOrNull { it.id == focusedId }
                    if (cur == null) rest.add(action)
                    else if (cur.captures(dir)) rest.add(action)
                    else neighbor(cur, dir, live)?.let { focusedId = it.id; lastTargetId = it.id }
                }
                else -> rest.add(action)
            }
        }
        return rest
    }

    /** Directional keys move a highlight; everything else is a separate intent. */
    private fun Action.toDir(): Dir? = when (this) {
        Action.UP -> Dir.UP;  Action.DOWN -> Dir.DOWN
        Action.LEFT -> Dir.LEFT; Action.RIGHT -> Dir.RIGHT
        else -> null
    }

    /** Top-left-most: scanning order, so a first landing never depends on declaration order. */
    private fun topLeftMost(all: List<Focusable>): Focusable? =
        all.minByOrNull { it.cy * 1_000_000f + it.cx }

    /**
     * The nearest neighbour in [dir], by centre distance with an off-axis penalty.
     */
    fun neighbor(from: Focusable, dir: Dir, all: List<Focusable>): Focusable? {
        var best: Focusable? = null
        var bestScore = Float.MAX_VALUE
        for (c in all) {
            if (c.id == from.id) continue
            val inDir = when (dir) {
                // Centres within 1 unit on this axis count as level, not as lying in the
                // direction.
                Dir.LEFT  -> c.cx < from.cx - 1f
                Dir.RIGHT -> c.cx > from.cx + 1f
                Dir.UP    -> c.cy < from.cy - 1f
                Dir.DOWN  -> c.cy > from.cy + 1f
            }
            if (!inDir) continue

            // `major` is the distance along the direction, `minor` the gap across it.
            // Anything aligned (minor == 0) beats everything that isn't, and among
            // aligned nodes distance decides.
            val major: Float; val minor: Float
            when (dir) {
                Dir.LEFT, Dir.RIGHT -> { major = abs(c.cx - from.cx); minor = axisGap(from.y, from.h, c.y, c.h) }
                Dir.UP,   Dir.DOWN  -> { major = abs(c.cy - from.cy); minor = axisGap(from.x, from.w, c.x, c.w) }
            }
            // Misaligned candidates are pushed above any realistic aligned distance. An aligned
            // node 300 away scores 300, while one 50 away with a gap of 10 scores 100,070.
            val score = if (minor <= 0f) major else major + minor * 2f + 100_000f
            // The strict comparison lets the earliest candidate in the list win a tie.
            if (score < bestScore) { bestScore = score; best = c }
        }
        return best
    }

    /** 0 where the spans [a0,a0+aLen] and [b0,b0+bLen] overlap, else the gap between them. */
    private fun axisGap(a0: Float, aLen: Float, b0: Float, bLen: Float): Float =
        if (b0 > a0 + aLen) b0 - (a0 + aLen)
        else if (a0 > b0 + bLen) a0 - (b0 + bLen)
        else 0f
}
