package app.util

import app.framework.task.TaskError
import java.io.InputStream

/**
 * Reads the stream to its end in blocks, handing each block and its length to func.
 */
fun InputStream.readBlocks(func: (ByteArray, Int) -> Unit) {
    val buffer = ByteArray(8192)
    while (true) {
        val length = read(buffer)
        if (length < 0) {
            return
        }
        func(buffer, length)
    }
}

/**
 * The body as UTF-8 text, "" when there is none.
 */
fun TaskError.bodyText(): String = body?.toString(Charsets.UTF_8) ?: ""
