package com.jalnonia

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Moves the projection view onto an external presentation display via a
 * Presentation, re-parenting the existing view rather than creating a second one.
 * While it is there, a pad covers the phone screen and the phone is dimmed.
 *
 * When no display is attached, or [enabled] is false, this is a no-op.
 */
class ExternalDisplay(
    private val activity: Activity,
    private val glView: android.view.View,
    private val phoneRoot: ViewGroup,
    private val phonePad: android.view.View,
    /**
     * Fired with the external display's density when the projection lands on it,
     * and with null when it leaves (or when the density could not be read).
     */
    private val onDisplayDensity: (Float?) -> Unit,
) {

    /**
     * Written only by show() and dismiss(), which run on the main thread. Volatile so other
     * threads read the latest value.
     */
    @Volatile
    var active = false
        private set

    /** Projection size in view px. */
    val projW: Int get() = glView.width
    val projH: Int get() = glView.height

    /** Name of the first presentation display, or null when there is none. */
    fun monitorName(): String? = try {
        dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()?.name
    } catch (e: Exception) { Diag.report("extdisp:name", e); null }

    private var presentation: Presentation? = null
    private var presRoot: FrameLayout? = null

    private val dm get() = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private val listener = object : DisplayManager.DisplayListener {
        // show() returns early while a presentation exists, so a second display attached meanwhile
        // is ignored.
        override fun onDisplayAdded(displayId: Int) = show()
        override fun onDisplayRemoved(displayId: Int) {
            // Only removal of the display hosting the projection tears it down. Other displays are
            // ignored.
            if (presentation?.display?.displayId == displayId) dismiss()
        }
        override fun onDisplayChanged(displayId: Int) {}
    }

    fun start() {
        // Callbacks come on the main looper, so show() and dismiss() touch views only on the UI
        // thread.
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        activity.runOnUiThread { show() }
    }

    /**
     * Calls dismiss() directly, so this must run on the UI thread.
     */
    fun stop() {
        dm.unregisterDisplayListener(listener)
        dismiss()
    }

    /** When false → same as "no display attached". */
    @Volatile
    var enabled = true
        set(v) {
            // Repeated sets of the same value queue no redundant show() or dismiss().
            if (field == v) return
            field = v
            Diag.crumb("extdisp", "enabled=$v")
            activity.runOnUiThread { if (v) show() else dismiss() }
        }

    private fun show() {
        // The presentation check makes show() idempotent.
        if (!enabled || presentation != null) return
        val target = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull() ?: return  // nothing attached → phone only
        val pres = Presentation(activity, target)
        // Stable container for the GL view inside the Presentation.
        val root = FrameLayout(pres.context).apply { setBackgroundColor(0xFF000000.toInt()) }
        pres.setContentView(root)
        // glView is moved only after show() succeeds, so a failure leaves nothing to undo.
        try { pres.show() } catch (e: Exception) {
            // If the Presentation can't be shown, leave the GL view on the phone.
            Diag.report("extdisp:show", e, toast = "External display failed"); return
        }
        // Move the actual projection view across.
        (glView.parent as? ViewGroup)?.removeView(glView)
        root.addView(glView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // State is recorded only once the view has moved, so dismiss() never sees a half-built
        // presentation.
        presentation = pres
        presRoot = root
        active = true

        // Density and the size line below come from the same metrics; null when unreadable.
        val m = try { activity.createDisplayContext(target).resources.displayMetrics }
                catch (e: Exception) { Diag.report("extdisp:metrics", e); null }
        val name = target.name

        Diag.report("extdisp:attach", null,
            "'$name' ${m?.widthPixels}x${m?.heightPixels} density=${m?.density} dpi=${m?.densityDpi} refresh=${target.refreshRate}",
            false)

        onDisplayDensity(m?.density)

        // The pad covers the phone screen until dismiss() removes it.
        if (phonePad.parent == null)
            // Index 0 inserts the pad before phoneRoot's other children. The parent check avoids
            // adding a view that already has a parent.
            phoneRoot.addView(phonePad, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setPhoneDim(true)
        Diag.crumb("extdisp", "GL view on '${target.name}' (${target.displayId})")
    }

    private fun dismiss() {
        val pres = presentation ?: return
        // Cleared before teardown, so a repeated dismiss() returns at once.
        presentation = null
        active = false
        presRoot?.removeView(glView)
        presRoot = null
        // Hand the view back to the phone.
        phoneRoot.removeView(phonePad)
        // glView goes back at index 0 and is skipped if it already has a parent.
        if (glView.parent == null) phoneRoot.addView(glView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setPhoneDim(false)
        onDisplayDensity(null)
        // The Presentation is dismissed only after glView has left it.
        try { pres.dismiss() } catch (e: Exception) { Diag.report("extdisp:dismiss", e) }
        Diag.crumb("extdisp", "GL view back on phone")
    }

    private fun setPhoneDim(dim: Boolean) {
        try {
            val lp = activity.window.attributes
            // Window brightness is a 0..1 fraction. BRIGHTNESS_OVERRIDE_NONE returns control to
            // the system setting.
            lp.screenBrightness = if (dim) 0.12f
                        else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Window attributes must be reassigned for the change to apply.
            activity.window.attributes = lp
        } catch (e: Exception) { Diag.report("extdisp:dim", e) }
    }
}
