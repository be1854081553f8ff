package app.framework

interface BaseActivity {
    /**
     * Whether the activity keeps resources of its own rather than the application's.
     */
    fun keepsOwnResources(): Boolean = false
}
