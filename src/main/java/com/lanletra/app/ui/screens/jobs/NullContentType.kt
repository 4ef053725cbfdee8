package com.lanletra.app.ui.screens.jobs

// Content type used for list items when none is given: always null.
internal object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
