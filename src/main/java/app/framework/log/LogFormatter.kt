package app.framework.log

object LogFormatter {
    /**
     * One field a line; a last empty field leaves a blank line after the entry.
     */
    fun format(vararg fields: Any?): String = fields.joinToString("\r\n", postfix = "\r\n")
}
