package app.framework.prefs

/**
 * A value to store under key.
 */
class PreferenceEvent(val key: String, val value: Any?)
