/*
 * Reports whether a direction is horizontal: true only for LEFT or RIGHT.
 */
package com.jalnonia.v2

internal object DrawControlsHorizontal : (Dir) -> Boolean {
    override fun invoke(dir: Dir): Boolean = dir == Dir.LEFT || dir == Dir.RIGHT
}
