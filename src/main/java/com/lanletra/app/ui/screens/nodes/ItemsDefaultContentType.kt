/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.lanletra.app.ui.screens.nodes

internal object ItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
