package com.evsalio.app.ui

/**
 * Maps every value to null; the argument is never looked at.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
