/*
 * Robolectric test that makes a small zip the app's APK, checks it has no channel, then splices in
 * a signing block with a channel entry and checks the channel and extras.
 */
package app.channel

import com.syretor.android.framework.SyretorApplication
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelUtilTest {
    @Test
    fun channelComesFromTheSigningBlock() {
        val app = SyretorApplication.application
        val apk = File(app.filesDir, "app.apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("a")); it.write(1) }
        app.applicationInfo.sourceDir = apk.path
        assertNull(ChannelUtil.getChannelInfo(app))

        // signing block: size, pair (length, ID, JSON), size, magic; before the central directory
        val zip = apk.readBytes()
        // With no zip comment, the end record is the last 22 bytes, so its central directory
        // offset starts 6 bytes from the end.
        val cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.size - 6)
        val json = """{"channel":"gp","src":"ad"}""".toByteArray()
        // The JSON is 27 bytes, so the block is 71 bytes (json+44), its size field is 63 (all but
        // the leading 8) and the pair length is 31 (ID plus value).
        val block = ByteBuffer.allocate(json.size + 44).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(json.size + 36L).putLong(json.size + 4L).putInt(0x71777777).put(json)
            .putLong(json.size + 36L).put("APK Sig Block 42".toByteArray()).array()
        val signed = ByteBuffer.wrap(zip.copyOf(cd) + block + zip.copyOfRange(cd, zip.size))
        // The central directory moved forward by the block, so the offset in the end record grows
        // by 71.
        apk.writeBytes(signed.order(ByteOrder.LITTLE_ENDIAN).putInt(signed.limit() - 6, cd + block.size).array())
        assertEquals("gp", app.channel)
        assertEquals(mapOf("src" to "ad"), app.channelExtras)
    }
}
