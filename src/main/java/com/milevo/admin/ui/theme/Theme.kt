/*
 * Builds a single light Material 3 color scheme from the palette colors and applies it to
 * everything wrapped in AsterAdminTheme; no dark scheme exists.
 */
package com.milevo.admin.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 后台仅浅色：Paper 底 + Ink 字 + Teal 主操作 - Mint 变体底 - Danger 错误 - Line 描边。

private val LightScheme: ColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    secondary = Deep,
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Mint,
    onSurfaceVariant = Secondary,
    error = Danger,
    outline = Line,
)

@Composable
fun AsterAdminTheme(content: @Composable () -> Unit) {
    // Any color role not passed to lightColorScheme above, such as tertiary, keeps the Material 3
    // default value.
    MaterialTheme(colorScheme = LightScheme, content = content)
}
