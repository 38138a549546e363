/*
 * Four direction values with no data or behaviour of their own.
 */
package com.jalnonia.v2

enum class Dir {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
