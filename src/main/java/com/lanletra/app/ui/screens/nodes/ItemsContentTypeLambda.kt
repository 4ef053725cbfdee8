/*
 * Turns an item content-type function into an index one via items[index].
 */
package com.lanletra.app.ui.screens.nodes

internal class ItemsContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
