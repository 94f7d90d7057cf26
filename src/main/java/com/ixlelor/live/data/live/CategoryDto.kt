/*
 * Serializable category whose fields all have defaults, so decoding tolerates missing keys; active
 * defaults to true.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val sortOrder: Int = 0,
    val active: Boolean = true,
)
