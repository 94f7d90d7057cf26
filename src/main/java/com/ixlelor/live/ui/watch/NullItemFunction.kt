/*
 * A single shared item function that returns null for every input.
 */
package com.ixlelor.live.ui.watch

object NullItemFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
