package com.jalnonia.v2

import com.jalnonia.Lang
import java.io.File

/**
 * Picking a device folder offers it with a fixed "on this device" subtitle.
 */
internal class BrowseDeviceAction(private val dir: File, private val state: AddContentState) : () -> Unit {
    override fun invoke() {
        // A root directory has an empty name, so fall back to its path
        val name = dir.name.ifEmpty { dir.path }
        val thisDevice = Lang.s("on_this_device")
        // The display name is used for both the chosen entry and the saved source.
        state.chooseFolder(AddContentState.Chosen(
            name,
            thisDevice,
            BrowseDeviceFsFactory(dir),
            BrowseDeviceSourceFactory(dir, name),
        ))
    }
}
