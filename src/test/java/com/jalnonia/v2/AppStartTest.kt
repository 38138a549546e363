/*
 * Boots a fresh Driver for each test and checks the home screen, key navigation and touch input.
 */
package com.jalnonia.v2

import com.jalnonia.start.Driver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3: the app starts, and keys and touches drive it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own driver and server,
     * which close stops.
     */
    private val d = Driver()
    @After fun close() = d.close()

    @Test fun launchShowsHomeWithAddContentTile() {
        assertEquals(Screen.HOME, d.app.screen)
        assertEquals("add_content", d.app.focusManager.focusedId)
    }

    @Test fun keysMoveFocusOpenGoBackAndLeave() {
        val out = d.run("key DPAD_UP\nkey DPAD_CENTER\nkey BACK\nkey BACK")
        assertTrue(out, out.lines()[1].contains("focus=settings"))
        assertTrue(out, out.lines()[3].contains("screen=SETTINGS"))
        assertTrue(out, out.lines()[5].contains("screen=HOME"))
        assertTrue(out, d.activity.isFinishing)
    }

    @Test fun touchTapsOpenAndDragsScroll() {
        // Dragging upward scrolls the credits down. The 30 frames let scrolling settle before
        // scrollY is read, and dragging back brings it to 0.
        d.run("tapid settings\ntapid credits\ndrag 500 1500 500 300\nframes 30")
        assertEquals(Screen.CREDITS, d.app.screen)
        assertTrue(d.app.scrollY > 0f)
        d.run("drag 500 300 500 1500\nframes 30")
        assertEquals(0f, d.app.scrollY)
    }
}
