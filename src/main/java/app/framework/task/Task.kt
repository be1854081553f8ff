package app.framework.task

/**
 * A job whose result or error goes to a Listener.
 */
interface Task<Listener, Result> {
    fun execute(): Task<Listener, Result>
}
