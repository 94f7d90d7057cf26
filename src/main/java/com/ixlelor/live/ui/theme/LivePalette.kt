package com.ixlelor.live.ui.theme

/**
 * Enumerates the four palette choices; ordinals follow declaration order, from BOZKIR at 0 to
 * MAVARA_NIGHT at 3.
 */
enum class LivePalette { BOZKIR, ORHUN, MAVARA, MAVARA_NIGHT }
