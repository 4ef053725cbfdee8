package com.lanletra.app.ui.screens.jobs

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items; the type comes from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
