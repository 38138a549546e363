package com.jalnonia.local
import com.jalnonia.start.Driver
import com.jalnonia.stubs.FolderDocumentsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test fun t() {
        val d = Driver()
        val fs = SafFs(d.ctx, FolderDocumentsProvider.treeUri("Series"))
        try { println(fs.walk(3)) } catch (e: Throwable) { e.printStackTrace() }
        d.close()
    }
}
