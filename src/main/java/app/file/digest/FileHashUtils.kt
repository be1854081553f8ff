/*
 * Computes MD5 digests of files, strings and byte arrays and renders them as lowercase hex.
 * md5File streams the file block by block through a DigestUpdater, while md5String and md5 hash in
 * memory. Both string forms can cut the 32-character hex down to its middle 16.
 */
package app.file.digest

import app.util.readBlocks
import java.io.File
import java.security.MessageDigest

object FileHashUtils {

    @JvmField
    val HEX_DIGITS = charArrayOf(
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'a',
        'b',
        'c',
        'd',
        'e',
        'f'
    )

    // With short set, only the middle 16 characters of the hex digest are returned
    fun md5File(file: File, short: Boolean = false): String {
        // Any failure, such as an unreadable file, yields an empty string instead of an exception.
        return try {
            MessageDigest.getInstance("MD5")
                .also { digest ->
                    file.inputStream().use {
                        it.readBlocks(
                            func = DigestUpdater(digest)
                        )
                    }
                }.digest().toHexString().let {
                    if (short)
                        it.substring(8, 24)
                    else
                        it
                }
        } catch (exception: Throwable) {
            ""
        }
    }

    fun md5String(str: String, short: Boolean = false): String {
        return md5(str.toByteArray()).toHexString().let {
            if (short)
                it.substring(8, 24)
            else
                it
        }
    }

    /**
     * Returns null if getting or running the digest throws.
     */
    fun md5(data: ByteArray): ByteArray? {
        return try {
            MessageDigest.getInstance("MD5").run {
                update(data)
                this.digest()
            }
        } catch (throwable: Throwable) {
            null
        }
    }

    fun ByteArray?.toHexString(): String {
        if (this == null || this.isEmpty()) {
            return ""
        }
        val size: Int = this.size * 2
        val ret = StringBuilder(size)
        this.forEach {
            // The high nibble comes first: byte 0x3c gives "3" then "c", and byte -1 gives "ff"
            // because the mask drops the sign bits.
            ret.append(HEX_DIGITS[it.toInt() and 0xff shr 4]).append(HEX_DIGITS[it.toInt() and 0x0f])
        }
        return ret.toString()
    }
}
