/*
 * Turns Android key codes into the game's semantic Action values with one when expression, so
 * keyboard, TV remote, media and gamepad keys that mean the same thing yield the same Action; any
 * code not listed returns null.
 */
package com.jalnonia.v2

import android.view.KeyEvent

/**
 * Map an Android keyCode to a semantic Action, or null if unmapped.
 */
object Input {
    /**
     * A key code can appear in only one branch of a when, so adding a code to one Action requires
     * removing it from any other branch.
     */
    fun map(keyCode: Int): Action? = when (keyCode) {
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_DEL,         // key "Backspace"
        KeyEvent.KEYCODE_BUTTON_B -> Action.BACK
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_BUTTON_START -> Action.MENU   // gamepad Start = menu
        KeyEvent.KEYCODE_DPAD_LEFT -> Action.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> Action.RIGHT
        KeyEvent.KEYCODE_DPAD_UP -> Action.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> Action.DOWN
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A -> Action.SELECT
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE -> Action.PLAY_PAUSE
        // The L1 and R1 shoulder buttons share the rewind and fast-forward Actions with the media
        // keys.
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_BUTTON_R1 -> Action.FORWARD
        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_BUTTON_L1 -> Action.REWIND
        KeyEvent.KEYCODE_BUTTON_L2 -> Action.PREV_CUE
        KeyEvent.KEYCODE_BUTTON_R2 -> Action.NEXT_CUE
        KeyEvent.KEYCODE_BUTTON_THUMBL -> Action.FRAME_BACK
        KeyEvent.KEYCODE_BUTTON_THUMBR -> Action.FRAME_FWD
        KeyEvent.KEYCODE_BUTTON_X -> Action.MINE
        KeyEvent.KEYCODE_BUTTON_Y -> Action.EDIT
        else -> null
    }
}
