package app.framework.task

/**
 * What a finished request gave: its response code and body.
 */
open class TaskError(val code: Int, val body: ByteArray?)
