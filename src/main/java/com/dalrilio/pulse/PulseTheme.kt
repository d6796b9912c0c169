/*
 * Resolves a mode string to a dark flag and uses it to pick both a Material 3 color scheme and a
 * brand color set, then installs those with fixed shapes and typography. The dark flag and brand
 * colors are published through static composition locals, so anything inside the content reads
 * them next to MaterialTheme. Content only sees these values when wrapped by PulseTheme; elsewhere
 * the locals fall back to their defaults. A separate composable draws the logo by stretching a
 * fixed crop of a bitmap over its canvas.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Readers outside PulseTheme get false here, whatever the system setting is.
 */
val LocalPulseDark = staticCompositionLocalOf { false }
/**
 * The fallback PulseColors() is the same set the light theme provides, so a missing provider looks
 * like light mode.
 */
val LocalPulseColors = staticCompositionLocalOf { PulseColors() }

// Resolves the mode ("dark", "light" or anything else for the system setting)
// and provides the matching Material 3 scheme and brand colors.
@Composable
fun PulseTheme(mode: String = "system", content: @Composable () -> Unit) {
    // The match is exact and case-sensitive, so "Dark", "" or any other string follows the system
    // setting instead.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Any scheme slot not named in either branch keeps the library default for that dark or light
    // scheme.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = Color(0xFF83D5FF),
            onPrimary = Color(0xFF062B40),
            primaryContainer = Color(0xFF213E52),
            onPrimaryContainer = Color(0xFF83D5FF),
            secondary = Color(0xFFB1C4D3),
            secondaryContainer = Color(0xFF213E52),
            onSecondaryContainer = Color(0xFF83D5FF),
            background = Color(0xFF101C28),
            onBackground = Color(0xFFEDF5FB),
            surface = Color(0xFF1A2B3A),
            onSurface = Color(0xFFEDF5FB),
            surfaceVariant = Color(0xFF213E52),
            onSurfaceVariant = Color(0xFFB1C4D3),
            error = Color(0xFFFFABB3),
            surfaceContainerLow = Color(0xFF1A2B3A),
            surfaceContainer = Color(0xFF1A2B3A),
            surfaceContainerHigh = Color(0xFF213E52),
            surfaceContainerHighest = Color(0xFF213E52),
            outline = Color(0xFF344C60),
            outlineVariant = Color(0xFF344C60),
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF006FA4),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFE3F1F9),
            onPrimaryContainer = Color(0xFF006FA4),
            secondary = Color(0xFF536B7D),
            secondaryContainer = Color(0xFFE3F1F9),
            onSecondaryContainer = Color(0xFF006FA4),
            background = Color(0xFFF3F7FA),
            onBackground = Color(0xFF193248),
            surface = Color.White,
            onSurface = Color(0xFF193248),
            surfaceVariant = Color(0xFFE3F1F9),
            onSurfaceVariant = Color(0xFF536B7D),
            error = Color(0xFFA63242),
            surfaceContainerLow = Color.White,
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color(0xFFE3F1F9),
            surfaceContainerHighest = Color(0xFFE3F1F9),
            outline = Color(0xFFD7E3EC),
            outlineVariant = Color(0xFFD7E3EC),
        )
    }
    val pulseColors = if (dark) {
        // These five colors are passed by position, so their order must follow the constructor's
        // parameter order.
        PulseColors(
            Color(0xFF87DFB6),
            Color(0xFFFFABB3),
            Color(0xFF172735),
            Color(0xFFEFD49B),
            Color(0xFF3A3224),
        )
    } else {
        // Light mode relies entirely on the constructor's default values.
        PulseColors()
    }
    // The locals are provided outside MaterialTheme, so content sees both the brand values and the
    // Material theme.
    CompositionLocalProvider(
        LocalPulseDark provides dark,
        LocalPulseColors provides pulseColors,
    ) {
        // Shape sizes and text styles not listed here, such as the display and headline styles,
        // keep Material's defaults.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = Shapes(
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(14.dp),
                large = RoundedCornerShape(18.dp),
            ),
            typography = Typography(
                titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
                titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
                titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
                bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
                bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
                bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
                labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                labelMedium = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
                labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp),
            ),
            content = content,
        )
    }
}

// Draws a cropped region of the logo bitmap, scaled to fill the canvas.
@Composable
fun DalriLioLogo(modifier: Modifier = Modifier) {
    val bitmap = ImageBitmap.imageResource(R.drawable.micro_labs_logo)
    // The 36x44 dp size comes after the caller's modifier, so a size the caller sets takes
    // precedence over it.
    Canvas(
        modifier = modifier
            .size(36.dp, 44.dp)
            .semantics { contentDescription = "Micro Labs" },
    ) {
        // The source rectangle starts at (38, 36) and is 527x644 pixels, a width-to-height ratio
        // of about 0.818. The 36x44 dp canvas has the same ratio, so the crop fills it without
        // distortion. With a caller-supplied size of another shape, the crop would be stretched.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset(38, 36),
            srcSize = IntSize(527, 644),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        )
    }
}
