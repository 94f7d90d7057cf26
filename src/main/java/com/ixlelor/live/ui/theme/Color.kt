/*
 * Defines top-level Compose Color constants grouped by name prefix (anatolia, parchment, espresso,
 * mavara, mavaraNight, and unprefixed ink and night values). Each literal is a 0xAARRGGBB Long,
 * and its leading FF alpha byte makes every color fully opaque. The values are immutable vals with
 * no shared state, so they can be read in any order.
 */
package com.ixlelor.live.ui.theme

import androidx.compose.ui.graphics.Color

val anatoliaClay = Color(0xFFB24A2E)
val anatoliaClaySoft = Color(0xFFC97735)
val anatoliaSaffron = Color(0xFFD99A3D)
val anatoliaSaffronDeep = Color(0xFFB7791F)
val anatoliaTeal = Color(0xFF2F6F65)

/**
 * Parchment and espresso values form their own groups, separate from the anatolia accents above.
 */
val parchment = Color(0xFFF4ECDF)
val parchmentDeep = Color(0xFFEFE2D1)
val espresso = Color(0xFF16110D)
val espressoSurface = Color(0xFF201913)
val espressoLine = Color(0xFF493A2D)

val mavaraTurquoise = Color(0xFF1F6F6F)
val mavaraTurquoiseSoft = Color(0xFF2E8B8B)
val mavaraTurquoisePale = Color(0xFFCDE6E2)
val mavaraTurquoiseDeep = Color(0xFF123F3F)
val mavaraTile = Color(0xFF1E5F8C)
val mavaraTilePale = Color(0xFFD3E4F0)
val mavaraBrick = Color(0xFFA85C3F)
val mavaraBrickSoft = Color(0xFFC98263)
val mavaraSand = Color(0xFFEDE0CC)
val mavaraSandDeep = Color(0xFFE3D2B9)
val mavaraCard = Color(0xFFFFFAF0)
val mavaraGold = Color(0xFFB08324)

/**
 * Night values pair near-black backgrounds with light ink, e.g. mavaraNightInk F2EDE2 on
 * mavaraNightBg 0E1717.
 */
val mavaraNightBg = Color(0xFF0E1717)
val mavaraNightSurface = Color(0xFF142020)
val mavaraNightSurfaceVariant = Color(0xFF1C2B2B)
val mavaraNightInk = Color(0xFFF2EDE2)
val mavaraNightMuted = Color(0xFFA8B8B4)
val mavaraNightLine = Color(0xFF2C3F3F)
val mavaraNightTurquoise = Color(0xFF6FB3AE)

/**
 * These four names carry no palette prefix, unlike the groups above.
 */
val ink = Color(0xFF2B2018)
val nightInk = Color(0xFFF7ECDE)
val nightMuted = Color(0xFFB9A791)
val nightSurfaceVariant = Color(0xFF2B221B)
