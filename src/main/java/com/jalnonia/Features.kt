package com.jalnonia

/**
 * Compile-time feature flags. Flip a flag and rebuild to enable/disable a feature.
 */
object Features {
    // --- Library / content ---
    const val BUILTIN_BOOKS = true
    /**
     * Being const, each flag is inlined at its use sites, so a change needs a rebuild.
     */
    const val JLPT = true

    // --- Connectivity / media ---
    const val IPTV = true

    // --- Engine / platform ---
    const val DEFAULT_SERVER = true

    // --- Diagnostics / distribution ---
    const val REMOTE_DIAGNOSTICS = true
    const val SELF_UPDATE = true

    // --- AI ---
    const val AI_EXPLAIN = true
}
