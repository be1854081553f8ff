/*
 * Feeds the first length bytes of each read buffer into a MessageDigest.
 */
package app.file.digest

import java.security.MessageDigest

class DigestUpdater(
    private val digest: MessageDigest
) : (ByteArray, Int) -> Unit {
    override fun invoke(buffer: ByteArray, length: Int) = digest.update(buffer, 0, length)
}
