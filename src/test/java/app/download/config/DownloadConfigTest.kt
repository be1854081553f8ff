/*
 * Saves a config list whose middle entry has only app_name and checks what loading keeps of it.
 */
package app.download.config

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadConfigTest {
    @Test
    fun badEntryKeepsTheEntriesBeforeIt() {
        val good = """{"app_name":"a","app_version":"1","app_version_code":1,"app_pkg_name":"p",
            "app_md5":"m","app_icon_url":"","app_desc":"","app_download_url":"u"}"""
        DownloadConfig.getInstance().saveConfigInfo("""{"list":[$good,{"app_name":"b"},$good]}""")
        // Complete entries named a sit on both sides of the bad one, so a result of just
        // listOf("a") shows that the entry after the bad one is dropped too.
        assertEquals(listOf("a"), DownloadConfig.getInstance().loadDownloadInfos().map { it.appName })
    }
}
