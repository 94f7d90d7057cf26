package com.ixlelor.live.data.remote

/**
 * Read on every access, so the JVM system property `belgi.server.url` (set by the tests and the
 * start command) points the app at another server.
 */
object ServerDefaults {
    /** Varsayılan backend kökü. */
    val URL: String get() = System.getProperty("belgi.server.url") ?: "https://api-server.example"
}
