package com.jalnonia.v2

/**
 * The focus domain built from a list of declared [Focusable]s: what can be hit by a
 * pointer, what can be navigated to, and where focus lands first. When the top layer is
 * modal (20 or above), only that layer is reachable.
 */
class FocusRegistry private constructor(
    /** Everything declared, sorted by layer with the top layer first. */
    val all: List<Focusable>,
    /** What a pointer can reach: the top layer only when modal, else everything. */
    private val hittable: List<Focusable>,
    /** What navigation can land on: the same list as [hittable]. */
    val navigable: List<Focusable>,
    val topLayer: Int,
    /** The declared `initial` node, only if it is navigable and reachable. */
    val seed: Focusable?,
) {
    /** True when nothing was declared. */
    val isEmpty: Boolean get() = all.isEmpty()

    /** True when the top layer is modal. */
    val isModal: Boolean get() = topLayer >= Layer.MODAL

    /**
     * Edges are inclusive, so a point on a shared border hits the first node in layer order.
     */
    fun hit(x: Float, y: Float): Focusable? =
        hittable.firstOrNull { x >= it.x && x <= it.x + it.w && y >= it.y && y <= it.y + it.h }

    fun byId(id: String?): Focusable? = id?.let { i -> all.firstOrNull { it.id == i } }

    companion object {
        /**
         * With the minimum layer, an empty registry is never modal.
         */
        val EMPTY = FocusRegistry(emptyList(), emptyList(), emptyList(), Int.MIN_VALUE, null)

        fun of(declared: List<Focusable>): FocusRegistry {
            if (declared.isEmpty()) return EMPTY
            // The reverse before the stable sort puts later-declared nodes first within a layer.
            // hit() therefore picks the topmost layer, then the latest declaration.
            val sorted = declared.asReversed().sortedByDescending { it.layer }
            val top = sorted.first().layer
            // Nothing underneath a modal is addressable.
            val nav = if (top >= Layer.MODAL) sorted.takeWhile { it.layer == top } else sorted
            val liveIds = nav.mapTo(HashSet()) { it.id }
            // Only an `initial` node that is navigable and reachable may be seeded;
            // otherwise there is no seed.
            val seed = declared.firstOrNull { it.initial && it.navigable && it.id in liveIds }
            return FocusRegistry(sorted, nav, nav, top, seed)
        }
    }
}
