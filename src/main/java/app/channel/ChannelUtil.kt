package app.channel

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the channel written into the installed APK: the APK Signing Block entry with ID
 * 0x71777777 holds a JSON object, "channel" and the extra values.
 */
object ChannelUtil {
    private const val CHANNEL_ID = 0x71777777
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val EOCD_SIZE = 22
    private const val SIGNING_BLOCK_MAGIC = "APK Sig Block 42"

    /**
     * Null when there is no APK file, no signing block or no channel entry.
     */
    fun getChannelInfo(context: Context): ChannelInfo? {
        val apk = File(context.applicationInfo.sourceDir ?: return null)
        if (!apk.isFile) {
            return null
        }
        val value = RandomAccessFile(apk, "r").use { findChannelValue(it) } ?: return null
        val json = JSONObject(String(value, Charsets.UTF_8))
        val extraInfo = LinkedHashMap<String, String>()
        for (key in json.keys()) {
            if (key != "channel") {
                extraInfo[key] = json.getString(key)
            }
        }
        return ChannelInfo(json.optString("channel"), extraInfo)
    }

    private fun read(file: RandomAccessFile, position: Long, size: Int): ByteBuffer {
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        file.seek(position)
        file.readFully(buffer.array())
        return buffer
    }

    private fun findChannelValue(file: RandomAccessFile): ByteArray? {
        // The end of central directory record closes the file, followed only by its comment
        // (at most 65535 bytes, its length in the record's last two bytes).
        val length = file.length()
        if (length < EOCD_SIZE) {
            return null
        }
        val tailSize = minOf(length, EOCD_SIZE + 0xffffL).toInt()
        val tail = read(file, length - tailSize, tailSize)
        val eocd = (tailSize - EOCD_SIZE downTo 0).firstOrNull {
            tail.getInt(it) == EOCD_SIGNATURE &&
                    (tail.getShort(it + 20).toInt() and 0xffff) == tailSize - EOCD_SIZE - it
        } ?: return null
        val centralDirOffset = tail.getInt(eocd + 16).toLong() and 0xffffffffL
        if (centralDirOffset < 32) {
            return null
        }
        // The signing block sits right before the central directory and ends with its size
        // (which counts all but the leading size field) and the magic.
        val footer = read(file, centralDirOffset - 24, 24)
        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != SIGNING_BLOCK_MAGIC) {
            return null
        }
        val blockSize = footer.getLong(0)
        if (blockSize < 24 || blockSize > centralDirOffset - 8) {
            return null
        }
        // ID-value pairs, each: length (8 bytes, counting the ID), ID (4 bytes), value.
        val pairs = read(file, centralDirOffset - blockSize, (blockSize - 24).toInt())
        while (pairs.remaining() >= 12) {
            val pairLength = pairs.getLong()
            if (pairLength < 4 || pairLength > pairs.remaining()) {
                return null
            }
            val id = pairs.getInt()
            val value = ByteArray((pairLength - 4).toInt())
            pairs.get(value)
            if (id == CHANNEL_ID) {
                return value
            }
        }
        return null
    }
}
