/*
 * Maps a list index to the key function's result for the item at that index.
 */
package com.ixlelor.live.ui.watch

class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
