/*
 * Returns true only for LEFT and RIGHT, and false for any other direction.
 */
package com.jalnonia.v2

internal object DrawControlsSeekFocused : (Dir) -> Boolean {
    override fun invoke(dir: Dir): Boolean = dir == Dir.LEFT || dir == Dir.RIGHT
}
