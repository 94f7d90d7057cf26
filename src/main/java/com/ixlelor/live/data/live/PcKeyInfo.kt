package com.ixlelor.live.data.live

/**
 * Only maskedKey appears in toString, but equals and copy still carry revealedKey.
 */
data class PcKeyInfo(
    val maskedKey: String,
    val createdAt: Long,
    val lastUsedAt: Long?,
    val revokedAt: Long?,
    val revealedKey: String? = null,
) {
    // The revealed key is never printed.
    override fun toString(): String = "PcKeyInfo(masked=$maskedKey, revealed=***)"
}
