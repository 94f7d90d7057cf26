/*
 * Holds one category: its id, its display name and its slug.
 */
package com.ixlelor.live.data.live

data class LiveCategory(
    val id: String,
    val name: String,
    val slug: String,
)
