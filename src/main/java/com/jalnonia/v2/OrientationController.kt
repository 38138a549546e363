package com.jalnonia.v2

import android.content.pm.ActivityInfo
import com.jalnonia.Diag

/**
 * Sets the activity's requested orientation for each mode.
 *
 *   Native / browse mode           │ SCREEN_ORIENTATION_FULL_USER
 *   PLAYER, policy=AUTO            │ SCREEN_ORIENTATION_FULL_USER
 *   PLAYER, policy=FORCE_PORTRAIT  │ SCREEN_ORIENTATION_SENSOR_PORTRAIT
 *   PLAYER, policy=FORCE_LANDSCAPE │ SCREEN_ORIENTATION_SENSOR_LANDSCAPE
 *
 * Every change also snaps the app's UI rotation back to 0.
 */
class OrientationController(
    private val activity: MainActivity,
    private val app: App,
) {

    companion object {
        const val AUTO = 0
        const val FORCE_PORTRAIT = 1
        const val FORCE_LANDSCAPE = 2
    }

    @Volatile private var inPlayer = false
    @Volatile private var policy = AUTO

    /** Currently a no-op. */
    fun start() { /* no-op */ }

    /** Currently a no-op. */
    fun stop() { /* no-op */ }

    /** Leaves player mode without touching the stored policy. */
    fun enterNativeMode() {
        Diag.crumb("orient", "mode=NATIVE")
        inPlayer = false
        setWindow(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
    }

    /** Leaves player mode and resets the policy to [AUTO]. */
    fun enterBrowseMode() {
        Diag.crumb("orient", "mode=BROWSE")
        inPlayer = false
        policy = AUTO
        setWindow(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
    }

    /** Player: orientation follows the current policy. */
    fun enterPlayerMode() {
        Diag.crumb("orient", "mode=PLAYER policy=$policy")
        inPlayer = true
        applyPlayerWindow()
    }

    /**
     * Outside player mode this does nothing, so the stored policy is kept.
     */
    fun exitPlayerMode() { if (inPlayer) enterBrowseMode() }

    /** Stores the policy and applies it right away while in player mode. */
    fun setPolicy(p: Int) {
        // Outside player mode the value is only stored; enterPlayerMode applies it, unless
        // enterBrowseMode resets it to AUTO first.
        policy = p
        if (inPlayer) applyPlayerWindow()
    }

    private fun applyPlayerWindow() {
        // Any value other than the two FORCE constants, including unknown ints, falls back to
        // FULL_USER.
        val o = when (policy) {
            FORCE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            FORCE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        setWindow(o)
    }

    private fun setWindow(o: Int) {
        // requestedOrientation is assigned inside runOnUiThread, which may run later, while the
        // snap flag and the zero rotation below are set at once on the calling thread.
        activity.runOnUiThread { activity.requestedOrientation = o }
        app.snapRotation = true
        app.uiRotation = 0
    }
}
