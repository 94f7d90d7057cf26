package com.ixlelor.live.data.live

/**
 * Data class equality and hashCode still compare streamKey and publishUrl; only toString hides
 * them.
 */
data class PublishToken(
    val slug: String,
    val publishUrl: String,
    val streamKey: String,
    val expiresAt: Long,
) {
    /** Redacts the stream key and omits the publish URL. */
    override fun toString(): String =
        "PublishToken(slug=$slug, streamKey=***, expiresAt=$expiresAt)"
}
