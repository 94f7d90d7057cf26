package com.ixlelor.live.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB with alpha FF, so every color is fully opaque; apply translucency where
 * it is used, e.g. copy(alpha = 0.5f).
 */
val AnatoliaClay = Color(0xFFB24A2E)
val AnatoliaClaySoft = Color(0xFFC97735)
val AnatoliaSaffron = Color(0xFFD99A3D)
val AnatoliaSaffronDeep = Color(0xFFB7791F)
val AnatoliaTeal = Color(0xFF2F6F65)

val Parchment = Color(0xFFF4ECDF)
val ParchmentDeep = Color(0xFFEFE2D1)
val Espresso = Color(0xFF16110D)
val EspressoSurface = Color(0xFF201913)
val EspressoLine = Color(0xFF493A2D)

val MavaraTurquoise = Color(0xFF1F6F6F)
val MavaraTurquoiseSoft = Color(0xFF2E8B8B)
val MavaraTurquoisePale = Color(0xFFCDE6E2)
val MavaraTurquoiseDeep = Color(0xFF123F3F)
val MavaraTile = Color(0xFF1E5F8C)
val MavaraTilePale = Color(0xFFD3E4F0)
val MavaraBrick = Color(0xFFA85C3F)
val MavaraBrickSoft = Color(0xFFC98263)
val MavaraSand = Color(0xFFEDE0CC)
val MavaraSandDeep = Color(0xFFE3D2B9)
val MavaraCard = Color(0xFFFFFAF0)
val MavaraGold = Color(0xFFB08324)

/**
 * Night values pair near-black backgrounds with light ink, e.g. MavaraNightInk F2EDE2 on
 * MavaraNightBg 0E1717.
 */
val MavaraNightBg = Color(0xFF0E1717)
val MavaraNightSurface = Color(0xFF142020)
val MavaraNightSurfaceVariant = Color(0xFF1C2B2B)
val MavaraNightInk = Color(0xFFF2EDE2)
val MavaraNightMuted = Color(0xFFA8B8B4)
val MavaraNightLine = Color(0xFF2C3F3F)
val MavaraNightTurquoise = Color(0xFF6FB3AE)

val Ink = Color(0xFF2B2018)
val NightInk = Color(0xFFF7ECDE)
val NightMuted = Color(0xFFB9A791)
val NightSurfaceVariant = Color(0xFF2B221B)
