/*
 * Receives a request's outcome: the parsed result, or a TaskError.
 */
package app.framework.task.listener

import app.framework.task.TaskError

interface RequestListener<Result> {
    fun onSuccess(result: Result)

    fun onError(error: TaskError)
}
