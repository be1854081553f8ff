/*
 * The view side a presenter talks to; it adds no members.
 */
package app.framework.ui

import app.core.android.framework.presenter.PresenterCallback

interface BaseCallback : PresenterCallback
