package com.lanletra.app.ui.screens.jobs

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items; the key comes from the item itself.
     */
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
