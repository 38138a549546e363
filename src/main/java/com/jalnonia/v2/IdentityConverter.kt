package com.jalnonia.v2

/** Leaves the reading unchanged. */
internal object IdentityConverter : (String) -> String {
    /**
     * Has the converter signature, so callers can skip conversion without a special case.
     */
    override fun invoke(s: String): String = s
}
