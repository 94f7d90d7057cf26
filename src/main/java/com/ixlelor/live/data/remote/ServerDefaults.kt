package com.ixlelor.live.data.remote

/**
 * Being const, URL is inlined into callers, which must recompile after changes.
 */
object ServerDefaults {
    /** Varsayılan backend kökü. */
    const val URL: String = "https://api-server.example"
}
