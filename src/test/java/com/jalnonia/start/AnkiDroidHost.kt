/*
 * Sets up the AnkiDroid side for tests: install empties the shared store, registers the package
 * and attaches its content provider, and uninstall takes the package away again. allow plays the
 * user's answer to a permission dialog the app has raised.
 */
package com.jalnonia.start

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.ichi2.anki.api.AnkiStore
import com.ichi2.anki.api.FlashcardsProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Makes the AnkiDroid stand-in (stubs/java/com/ichi2) look installed: package com.ichi2.anki, its
 * provider for com.ichi2.anki.flashcards, and a fresh collection. The permission is not granted
 * here; the app asks for it and the test answers the request.
 */
object AnkiDroidHost {
    const val PACKAGE = "com.ichi2.anki"
    const val PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE"

    fun install(ctx: Context) {
        // Resetting first gives every Driver an empty collection, whatever earlier tests added.
        AnkiStore.get().reset()
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        Robolectric.setupContentProvider(FlashcardsProvider::class.java, FlashcardsProvider.AUTHORITY)
    }

    fun uninstall(ctx: Context) = shadowOf(ctx.packageManager).removePackage(PACKAGE)

    /** The user taps Allow on the last permission request the app made; false when none was made. */
    fun allow(activity: Activity): Boolean {
        val req = shadowOf(activity).lastRequestedPermission ?: return false
        // The permissions are granted before the callback runs, so a check the app makes while
        // handling the result already succeeds.
        shadowOf(activity.application).grantPermissions(*req.requestedPermissions)
        // Every requested permission is answered as granted, in the order it was requested.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return true
    }
}
