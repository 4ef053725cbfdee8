package com.lanletra.app.ui.screens.jobs

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
