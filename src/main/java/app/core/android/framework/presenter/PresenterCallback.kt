package app.core.android.framework.presenter

/**
 * The view side of a presenter.
 */
interface PresenterCallback
