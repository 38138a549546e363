/*
 * Runs against a local samba server started by LocalHost.ensureSamba: finds it by discovery or a
 * typed address, tries a wrong then the right password, scans a share as a series and reads an
 * episode back over SMB. The Before hook fails each test when samba is not up, and the After hook
 * closes the Driver and all open SMB sources.
 */
package com.jalnonia.local

import androidx.media3.datasource.DataSpec
import com.jalnonia.start.Driver
import com.jalnonia.start.LocalHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 12: the local samba found by discovery (or typed in), sign-in, scan, and playback over SMB. */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    @Before fun samba() = assertTrue("samba did not start (stubs/samba/start.sh)", LocalHost.ensureSamba())
    private val d = Driver()
    @After fun close() { d.close(); SmbSources.closeAll() }

    /**
     * The shared tail of both tests: choose the folder, mark it as series and wait up to 20 s for
     * the scan to reach Home.
     */
    private fun scanAsSeries(): String = d.run("""
        tapid choose
        wait-focus kind_SERIES 8000
        ms 300
        tapid kind_SERIES
        wait-focus home 20000
        tapid home
        wait-screen HOME
    """)

    @Test fun discoverSignInAndScan() {
        val t = d.run("""
            wait-focus add_content
            tapid add_content
            tapid where_share
            wait-focus srv_127.0.0.1 10000
            tapid srv_127.0.0.1
            wait-focus signin 10000
            tapid signin
            login ${LocalHost.SMB_USER} wrong-pass
            ms 300
            wait-focus signin 20000
        """)
        // A wrong password is refused: the sign-in row is still what the share step offers.
        assertTrue(t, d.app.lastFocusables.none { it.id.startsWith("share_") })
        // The good login moves on to the share list, where share_media opens the media share.
        val t2 = d.run("tapid signin\nlogin ${LocalHost.SMB_USER} ${LocalHost.SMB_PASS}\nwait-focus share_media 10000\ntapid share_media\nwait-focus choose 10000") + scanAsSeries()
        val src = Library.sources().single { it.type == "smb" }
        assertEquals(t2, "Show", Library.feeds().single { it.source == src }.items.first().title)
        assertEquals(2, Library.db().episodes(Library.db().series(src.id).first { it.title == "Show" }.id).size)
    }

    @Test fun typedAddressEpisodePlaysOverSmb() {
        // A typed folder whose share refuses the sign-in: BACK still leaves it.
        val refused = d.run("""
            wait-focus add_content
            tapid add_content
            tapid where_share
            wait-focus address
            tapid address
            answer 127.0.0.1/media/Show
            wait-focus signin_b 10000
            tapid signin_b
            login ${LocalHost.SMB_USER} wrong-pass
            ms 300
            wait-focus signin_b 20000
            key BACK
        """)
        assertTrue(refused, d.app.lastFocusables.any { it.id == "address" })
        d.run("""
            tapid address
            answer 127.0.0.1/media
            wait-focus signin_b 10000
            tapid signin_b
            login ${LocalHost.SMB_USER} ${LocalHost.SMB_PASS}
            wait-focus choose 10000
        """)
        scanAsSeries()
        val src = Library.sources().single { it.type == "smb" }
        val ep = Library.db().episodes(Library.db().series(src.id).first { it.title == "Show" }.id)[0]
        val uri = LocalMedia.videoUri(LocalMedia.hashFor(ep.id))!!
        assertEquals("smb", uri.scheme)
        val ds = SmbDataSource()
        val n = ds.open(DataSpec(uri))
        val buf = ByteArray(n.toInt())
        var got = 0
        // read can return fewer bytes than asked, so the loop reads until the buffer is full;
        // check stops it on a zero or negative count instead of spinning.
        while (got < buf.size) got += ds.read(buf, got, buf.size - got).also { check(it > 0) }
        ds.close()
        // The bytes must equal the file under stubs/server-data/folder/Series at the episode's
        // path.
        assertEquals(java.io.File("stubs/server-data/folder/Series/${ep.path}").readBytes().toList(), buf.toList())
    }
}
