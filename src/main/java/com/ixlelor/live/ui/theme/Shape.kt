/*
 * Builds one Material 3 Shapes set with rounded corners that grow from extraSmall to extraLarge.
 * Components that take a size slot get these radii when the set is passed to MaterialTheme.
 */
package com.ixlelor.live.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Radii rise 12, 16, 20 by 4 dp, then 26 and 32 by 6 dp.
 */
val belgiLiveShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp),
)
