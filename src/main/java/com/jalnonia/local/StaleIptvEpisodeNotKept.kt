/*
 * True for any id missing from keep, null included, since keep holds no nulls.
 */
package com.jalnonia.local

internal class StaleIptvEpisodeNotKept(private val keep: Set<String>) : (String?) -> Boolean {
    override operator fun invoke(id: String?): Boolean = id !in keep
}
