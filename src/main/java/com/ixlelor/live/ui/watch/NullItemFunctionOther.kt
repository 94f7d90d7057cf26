package com.ixlelor.live.ui.watch

object NullItemFunctionOther : (Any?) -> Any? {
    /**
     * Returns null for every argument, including null, and never throws.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
