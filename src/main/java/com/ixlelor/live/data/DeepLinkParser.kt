/*
 * Extracts a channel slug from a deep link's URI parts. The app's own scheme uses the host as the
 * slug, and http/https links are accepted only for the two listed web hosts. Every candidate must
 * pass sanitize.
 */
package com.ixlelor.live.data

object DeepLinkParser {
    fun slug(scheme: String?, host: String?, path: String?, fragment: String?): String? =
        when (scheme?.lowercase()) {
            SelfScheme -> host?.let(::sanitize)
            "https", "http" -> {
                // A fragment that fails sanitize falls through to the path, so "/x/abc" yields
                // "abc", the last segment that passes.
                if (host?.lowercase() !in webHosts) null
                // A valid fragment wins over the last valid path segment.
                else fragment?.let(::sanitize) ?: path?.split('/')?.mapNotNull(::sanitize)?.lastOrNull()
            }
            else -> null
        }

    /**
     * Rejects empty slugs, slugs over 24 characters, and "canli" in any case. Any uppercase letter
     * also fails, so "/Abc" gives null.
     */
    private fun sanitize(raw: String): String? {
        val slug = raw.trim().trimStart('/').substringBefore('#').substringBefore('?')
        if (slug.isEmpty() || slug.length > 24 || slug.equals("canli", true)) return null
        return slug.takeIf { value ->
            value.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }
    }

    private const val SelfScheme = "belgicanli"
    private val webHosts = setOf("stream-site.example", "www.stream-site.example")
}
