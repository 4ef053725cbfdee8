/*
 * Maps an index to the key function's result for items[index].
 */
package com.lanletra.app.ui.screens.nodes

internal class ItemsKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
