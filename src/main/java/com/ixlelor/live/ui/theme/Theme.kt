/*
 * Builds four fixed Material 3 color schemes, two light and two dark, as private constants, hands
 * them out by palette through colorSchemeFor, and wraps a composable tree in MaterialTheme with
 * BelgiLiveTheme. The theme composable maps the dark flag to one scheme. After composition it
 * adjusts the system status and navigation bar icons to match, and it supplies that scheme
 * together with the shared shapes and typography to its content. The Mavara pair is reached only
 * through colorSchemeFor, since BelgiLiveTheme itself switches only between Bozkır and Orhun.
 */
package com.ixlelor.live.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * "Bozkır" — tan sıcak güneş paleti (varsayılan/sistem-açık).
 */
private val BozkirColors = lightColorScheme(
    primary = anatoliaClay,
    onPrimary = Color(0xFFFFF8F2),
    primaryContainer = Color(0xFFF5D8C9),
    onPrimaryContainer = Color(0xFF4A1F12),

    secondary = anatoliaSaffronDeep,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF6E3B8),
    onSecondaryContainer = Color(0xFF5A3A0E),

    tertiary = anatoliaTeal,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFCDE8E1),
    onTertiaryContainer = Color(0xFF123F38),

    background = parchment,
    onBackground = ink,
    surface = Color(0xFFFFF9F1),
    onSurface = ink,
    surfaceVariant = parchmentDeep,
    onSurfaceVariant = Color(0xFF6F5C49),
    surfaceTint = anatoliaClay,
    surfaceBright = Color(0xFFFFFBF5),
    surfaceDim = Color(0xFFDDCDB8),
    surfaceContainerLowest = Color(0xFFFFFCF7),
    surfaceContainerLow = Color(0xFFFAF2E6),
    surfaceContainer = Color(0xFFF6ECDE),
    surfaceContainerHigh = Color(0xFFF1E4D2),
    surfaceContainerHighest = Color(0xFFEBDCC7),
    inverseSurface = Color(0xFF33271E),
    inverseOnSurface = Color(0xFFFAF1E6),

    outline = Color(0xFFC7B39B),
    outlineVariant = Color(0xFFE2D2C0),

    error = Color(0xFFB3261E),
    onError = Color.White,
)

/**
 * "Orhun" — gece koyu/ısıtılmış (koyu-mod varyantı). Koyu espresso yüzey.
 */
private val OrhunColors = darkColorScheme(
    primary = Color(0xFFE08A5B),
    onPrimary = Color(0xFF2A160D),
    primaryContainer = Color(0xFF5A2A18),
    onPrimaryContainer = Color(0xFFFFD9C7),

    secondary = Color(0xFFE8B45C),
    onSecondary = Color(0xFF2A1B00),
    secondaryContainer = Color(0xFF4A3410),
    onSecondaryContainer = Color(0xFFF6E3B8),

    tertiary = Color(0xFF7BC8B8),
    onTertiary = Color(0xFF06251F),
    tertiaryContainer = Color(0xFF134E4A),
    onTertiaryContainer = Color(0xFFCDE8E1),

    background = espresso,
    onBackground = nightInk,
    surface = espressoSurface,
    onSurface = nightInk,
    surfaceVariant = nightSurfaceVariant,
    onSurfaceVariant = nightMuted,
    surfaceTint = Color(0xFFE08A5B),
    surfaceBright = Color(0xFF3A2E24),
    surfaceDim = espresso,
    surfaceContainerLowest = Color(0xFF120D0A),
    surfaceContainerLow = Color(0xFF1A130E),
    surfaceContainer = espressoSurface,
    surfaceContainerHigh = Color(0xFF2A2119),
    surfaceContainerHighest = Color(0xFF342A20),
    inverseSurface = nightInk,
    inverseOnSurface = espressoSurface,

    outline = Color(0xFF5A493A),
    outlineVariant = Color(0xFF3A2F26),

    error = Color(0xFFF2A099),
    onError = Color(0xFF4A0E0A),
)

/** "Mavara" — sıcak-açık varyant. */
private val MavaraColors = lightColorScheme(
    primary = mavaraTurquoise,
    onPrimary = Color(0xFFF4FBFA),
    primaryContainer = mavaraTurquoisePale,
    onPrimaryContainer = mavaraTurquoiseDeep,

    secondary = mavaraTile,
    onSecondary = Color(0xFFF2F8FD),
    secondaryContainer = mavaraTilePale,
    onSecondaryContainer = Color(0xFF0C3350),

    tertiary = mavaraBrick,
    onTertiary = Color(0xFFFFF6F1),
    tertiaryContainer = Color(0xFFF3DACC),
    onTertiaryContainer = Color(0xFF4A2418),

    background = mavaraSand,
    onBackground = ink,
    surface = mavaraCard,
    onSurface = ink,
    surfaceVariant = mavaraSandDeep,
    onSurfaceVariant = Color(0xFF5D6B66),
    surfaceTint = mavaraTurquoise,
    surfaceBright = Color(0xFFFFFDF8),
    surfaceDim = Color(0xFFD9C7AC),
    surfaceContainerLowest = Color(0xFFFFFDF8),
    surfaceContainerLow = Color(0xFFFBF4E8),
    surfaceContainer = Color(0xFFF6ECDC),
    surfaceContainerHigh = Color(0xFFEFE2CE),
    surfaceContainerHighest = Color(0xFFE7D8C1),
    inverseSurface = mavaraNightSurfaceVariant,
    inverseOnSurface = mavaraNightInk,

    outline = Color(0xFFA9BDB6),
    outlineVariant = Color(0xFFCFDCD6),

    error = Color(0xFFB3261E),
    onError = Color.White,
)

/** "Mavara · Gece" — koyu turkuaz varyant. */
private val MavaraNightColors = darkColorScheme(
    primary = mavaraNightTurquoise,
    onPrimary = Color(0xFF06211F),
    primaryContainer = Color(0xFF1C4A48),
    onPrimaryContainer = mavaraTurquoisePale,

    secondary = Color(0xFF7FB6D8),
    onSecondary = Color(0xFF04212F),
    secondaryContainer = Color(0xFF123A4E),
    onSecondaryContainer = mavaraTilePale,

    tertiary = Color(0xFFD89A7E),
    onTertiary = Color(0xFF2E140B),
    tertiaryContainer = Color(0xFF4A2418),
    onTertiaryContainer = Color(0xFFF3DACC),

    background = mavaraNightBg,
    onBackground = mavaraNightInk,
    surface = mavaraNightSurface,
    onSurface = mavaraNightInk,
    surfaceVariant = mavaraNightSurfaceVariant,
    onSurfaceVariant = mavaraNightMuted,
    surfaceTint = mavaraNightTurquoise,
    surfaceBright = Color(0xFF243434),
    surfaceDim = Color(0xFF0A1111),
    surfaceContainerLowest = Color(0xFF0A1111),
    surfaceContainerLow = Color(0xFF101B1B),
    surfaceContainer = mavaraNightSurface,
    surfaceContainerHigh = Color(0xFF1B2929),
    surfaceContainerHighest = Color(0xFF223333),
    inverseSurface = mavaraNightInk,
    inverseOnSurface = mavaraNightSurface,

    outline = mavaraNightLine,
    outlineVariant = Color(0xFF223333),

    error = Color(0xFFF2A099),
    onError = Color(0xFF4A0E0A),
)

/** Seçili paletin ColorScheme'i. */
fun colorSchemeFor(palette: LivePalette): ColorScheme = when (palette) {
    // The when is an expression with no else branch, so each LivePalette value must have its own
    // case here, and a new palette added without a matching branch will not compile. Each call
    // returns the same prebuilt scheme object rather than building a new one.
    LivePalette.BOZKIR -> BozkirColors
    LivePalette.ORHUN -> OrhunColors
    LivePalette.MAVARA -> MavaraColors
    LivePalette.MAVARA_NIGHT -> MavaraNightColors
}

/**
 * The darkTheme default reads the system setting, so by default the colors and bar icons follow
 * the device's dark mode. Passing an explicit value overrides it: for example, false keeps Bozkır
 * even when the device is in dark mode.
 */
@Composable
fun BelgiLiveTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Bozkır (açık) ⇄ Orhun (koyu).
    val colorScheme = colorSchemeFor(if (darkTheme) LivePalette.ORHUN else LivePalette.BOZKIR)

    // The current host view provides both the edit-mode check and the context used to find the
    // window.
    val view = LocalView.current
    // In a layout-editor preview the view reports edit mode, and the window block is skipped so
    // that only the colors apply.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar appearance is applied
        // again whenever darkTheme changes on recomposition.
        SideEffect {
            // Only a context that is itself an Activity yields a window; any other context makes
            // the cast null, and the block returns without changing the bars.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val insets = WindowCompat.getInsetsController(window, view)
            // A light appearance means dark icons, so the flag is the inverse of darkTheme. With
            // darkTheme false both flags become true, drawing dark icons over the light Bozkır
            // background; with darkTheme true they become false, giving light icons over Orhun's
            // espresso surfaces.
            insets.isAppearanceLightStatusBars = !darkTheme
            insets.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // MaterialTheme exposes the chosen scheme, the shared shapes and the typography to everything
    // inside content, so components that read MaterialTheme values there get these settings.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = belgiLiveShapes,
        typography = BelgiLiveTypography,
        content = content,
    )
}
