/*
 * Hosts the whole app in one activity. It builds an App, puts a GL surface view inside a frame
 * layout, hands App's renderer to that view, and forwards touches, mapped keys and back presses to
 * App as Touch records and actions. It also installs the hooks App calls to ask for text,
 * credentials, choices, a document tree or permissions. Each hook opens its UI on the main thread
 * and wraps the answer with gl, so the result is posted back through app.post. Tree and permission
 * answers wait in a field until the matching result callback arrives. Lifecycle calls fan out to
 * the orientation controller, the external display, the GL view and finally App.shutdown.
 */
package com.jalnonia.v2

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.jalnonia.ExternalDisplay

/**
 * The one activity: a GL view whose renderer drives [App], the keys and touches fed to it,
 * and the dialogs, pickers and permission requests App asks for.
 */
class MainActivity : Activity() {

    /**
     * Set once in onCreate, like the other lateinit fields; reading any of them before onCreate
     * has assigned it throws.
     */
    lateinit var app: App
        private set
    lateinit var glView: GLSurfaceView
        private set
    lateinit var phoneRoot: FrameLayout
        private set
    lateinit var pad: GlassesPad
        private set
    lateinit var externalDisplay: ExternalDisplay
        private set
    lateinit var orientation: OrientationController
        private set

    /**
     * Pending answer for the document-tree picker, held from startActivityForResult until
     * onActivityResult; a second request before the result replaces the first answer.
     */
    private var pickTree: ((Uri?) -> Unit)? = null
    /**
     * Pending answer for a runtime permission request; onRequestPermissionsResult takes it and
     * clears it before calling it.
     */
    private var permissionsDone: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.bootstrap(this)
        app = App(this)

        glView = GLSurfaceView(this).apply {
            // An OpenGL ES 3 context, matching the GLES30 calls the player makes;
            // preserveEGLContextOnPause asks the platform to keep the context, and its textures,
            // across onPause and onResume where the device allows it.
            setEGLContextClientVersion(3)
            preserveEGLContextOnPause = true
            setRenderer(app.renderer)
        }
        phoneRoot = FrameLayout(this)
        phoneRoot.addView(glView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(phoneRoot)

        // Only down, move, up and cancel reach App; other actions, such as a second finger going
        // down, are consumed without being forwarded. Coordinates are always those of the first
        // pointer (e.x, e.y).
        glView.setOnTouchListener { _, e ->
            val action = when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> e.actionMasked
                else -> return@setOnTouchListener true
            }
            app.onTouch(Touch(action, e.x, e.y, e.eventTime))
            true
        }

        // The controller and App refer to each other: App reaches it through app.orientation, and
        // every screen change switches it into or out of player mode.
        orientation = OrientationController(this, app)
        app.orientation = orientation
        app.onScreenChanged = { s ->
            if (s == Screen.PLAYER) orientation.enterPlayerMode() else orientation.exitPlayerMode()
        }
        // App may call onExit from any thread, so finish is posted to the UI thread.
        app.onExit = { runOnUiThread { finish() } }

        pad = GlassesPad(this, app)
        // The trailing lambda receives a density from the external display and stores it in
        // app.displayDensity.
        externalDisplay = ExternalDisplay(this, glView, phoneRoot, pad) { app.displayDensity = it }

        app.onMainThread = { r -> runOnUiThread(r) }
        // Answers go back to the GL thread, where the screens live.
        app.onPromptText = { title, hint, initial, secret, done -> runOnUiThread { promptText(title, hint, initial, secret, gl(done)) } }
        app.onPromptCredentials = { title, user, done -> runOnUiThread { promptCredentials(title, user, gl(done)) } }
        // The dialog answers exactly once. Picking an item sets answered, dismisses and sends its
        // index. The dismiss listener then sends null only when nothing was picked, so back or a
        // tap outside gives null.
        app.onPromptChoice = { title, options, selected, answer ->
            val done = gl(answer)
            runOnUiThread {
                var answered = false
                AlertDialog.Builder(this).setTitle(title)
                    .setSingleChoiceItems(options.toTypedArray(), selected) { d, which -> answered = true; d.dismiss(); done(which) }
                    .setOnDismissListener { if (!answered) done(null) }
                    .show()
            }
        }
        // The checked flags are copied into state, which the dialog updates as boxes change. OK
        // answers with the indices still ticked: items a, b, c with b and c ticked give {1, 2}.
        // Cancel, back or a tap outside dismisses without answered and gives null.
        app.onPromptMultiChoice = { title, items, checked, answer ->
            val done = gl(answer)
            runOnUiThread {
                val state = checked.toBooleanArray()
                var answered = false
                AlertDialog.Builder(this).setTitle(title)
                    .setMultiChoiceItems(items.toTypedArray(), state) { _, which, on -> state[which] = on }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        answered = true; done(state.indices.filter { state[it] }.toSet())
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener { if (!answered) done(null) }
                    .show()
            }
        }
        // The grant flags ask for read access that can be made persistable, which onActivityResult
        // then takes. If no app handles the picker, startActivityForResult throws; the pending
        // answer is cleared and null is sent at once instead of waiting for a result.
        app.onOpenDocumentTree = { answer ->
            val done = gl(answer)
            runOnUiThread {
                pickTree = done
                try {
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), REQ_TREE)
                } catch (e: Exception) {
                    pickTree = null; done(null)
                }
            }
        }
        app.onRequestPermissions = { perms, answer ->
            val done = gl(answer)
            runOnUiThread {
                // When every permission is already granted, the answer is true with no system
                // dialog; otherwise the request runs and the answer waits in permissionsDone.
                if (perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) done(true)
                else { permissionsDone = done; requestPermissions(perms, REQ_PERMS) }
            }
        }
        // App starts only after all of its hooks are installed.
        app.start()
    }

    /**
     * Wraps an answer so that calling it on the UI thread only posts the real callback through
     * app.post. For example, a dialog's OK calls done("x") on the main thread, and App later runs
     * the original answer with "x".
     */
    private fun <T> gl(done: (T) -> Unit): (T) -> Unit = { v -> app.post { done(v) } }

    /**
     * OK sends the text as typed, possibly empty. Cancel, back or a tap outside all dismiss
     * without setting answered, so the answer is null. A secret prompt uses the password variation
     * so the text is masked.
     */
    private fun promptText(title: String, hint: String, initial: String, secret: Boolean, done: (String?) -> Unit) {
        val input = EditText(this).apply {
            this.hint = hint; setText(initial); setSingleLine()
            if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        var answered = false
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> answered = true; done(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (!answered) done(null) }
            .show()
    }

    /**
     * Answers with the pair (username, password). The username field is prefilled with user, and
     * the password field always starts empty. Any dismissal other than OK answers null.
     */
    private fun promptCredentials(title: String, user: String, done: (Pair<String, String>?) -> Unit) {
        val u = EditText(this).apply { hint = com.jalnonia.Lang.s("username"); setText(user); setSingleLine() }
        val p = EditText(this).apply {
            hint = com.jalnonia.Lang.s("password"); setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(u); addView(p) }
        var answered = false
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                answered = true; done(u.text.toString() to p.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (!answered) done(null) }
            .show()
    }

    /**
     * Only the tree request is handled, and a result with no pending answer is ignored. A
     * cancelled picker or missing data delivers null. Otherwise read access is made persistable so
     * the tree stays readable later; a failure to persist is reported, but the uri is still
     * delivered.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_TREE) return
        val done = pickTree ?: return
        pickTree = null
        val uri = if (resultCode == RESULT_OK) data?.data else null
        if (uri != null) {
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) { com.jalnonia.Diag.report("tree:persist", e) }
        }
        done(uri)
    }

    /**
     * True only when the result has at least one entry and all entries are granted. An empty
     * result array, which the platform returns when the request is interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERMS) return
        val done = permissionsDone ?: return
        permissionsDone = null
        done(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    /**
     * Keys that Input.map turns into an action are queued for App and consumed; any other key
     * keeps its default platform behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val a = Input.map(keyCode) ?: return super.onKeyDown(keyCode, event)
        app.actionQueue.add(a)
        return true
    }

    /**
     * Back never finishes the activity directly: it becomes Action.BACK and the current screen
     * decides, and leaving the app goes through onExit.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { app.actionQueue.add(Action.BACK) }

    override fun onStart() {
        super.onStart()
        orientation.start()
        externalDisplay.start()
    }

    /**
     * Teardown runs in the reverse order of onStart.
     */
    override fun onStop() {
        externalDisplay.stop()
        orientation.stop()
        super.onStop()
    }

    /**
     * The GL view's render thread pauses and resumes with the activity.
     */
    override fun onResume() { super.onResume(); glView.onResume() }
    override fun onPause() { glView.onPause(); super.onPause() }

    override fun onDestroy() {
        // The GL thread is paused by now, so the top state's cleanup runs here.
        app.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes that tell the tree picker's result apart from the permission result in
         * onActivityResult and onRequestPermissionsResult.
         */
        private const val REQ_TREE = 4201
        private const val REQ_PERMS = 4202
    }
}
