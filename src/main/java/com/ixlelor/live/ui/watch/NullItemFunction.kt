package com.ixlelor.live.ui.watch

/**
 * Returns null for every argument, including null, and never throws.
 */
object NullItemFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
