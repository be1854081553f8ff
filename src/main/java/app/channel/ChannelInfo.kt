package app.channel

/**
 * The channel written into the APK, with the other values written beside it.
 */
class ChannelInfo(val channel: String, val extraInfo: Map<String, String>?)
