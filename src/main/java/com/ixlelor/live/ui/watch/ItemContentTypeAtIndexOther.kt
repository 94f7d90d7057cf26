package com.ixlelor.live.ui.watch

class ItemContentTypeAtIndexOther(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; otherwise contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
