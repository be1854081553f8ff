package app.framework.task.impl

import app.framework.task.TaskError

/**
 * A request that failed with throwable.
 */
class ThrowableError(val throwable: Throwable) : TaskError(-1, null)
