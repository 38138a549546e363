/*
 * Declares a fixed set of eighteen named input actions as one enum.
 */
package com.jalnonia.v2

enum class Action { UP, DOWN, LEFT, RIGHT, SELECT, BACK, PLAY_PAUSE, MENU,
    REWIND, FORWARD, MINE, PREV_CUE, NEXT_CUE, EDIT,
    FRAME_BACK, FRAME_FWD, BOUND_DEC, BOUND_INC }
