package com.ixlelor.live.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ties a destination to its Int label and icon, visible only in this file.
 */
private data class LiveTab(
    val dest: LiveDest,
    val label: Int,
    val icon: ImageVector,
)
