package com.jalnonia.v2

// Layer numbers for the v2 UI.
object Layer {
    /** A screen's own content. */
    const val CONTENT = 0
    /** Persistent chrome, above content. */
    const val CHROME = 10
    /** Modal overlays, above everything else. */
    const val MODAL = 20
}
