/*
 * Holds the text style, spacing and colours that every block renderer reads through
 * LocalMarkdownTheme; a field left out of the constructor keeps the default given here.
 */
package com.hrm.markdown.renderer

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text style, spacing and colours that every block renderer reads. */
data class MarkdownTheme(
    val bodyStyle: TextStyle = TextStyle(color = Color(0xFF1F1F1F), fontSize = 16.sp),
    val blockSpacing: Dp = 8.dp,
    val linkColor: Color = Color(0xFF1A5FB4),
    val dividerThickness: Dp = 1.dp,
    val dividerColor: Color = Color(0xFFC0C0C0),
)

/**
 * Outside any provider this yields the default theme; because it is static, providing a new theme
 * recomposes everything beneath the provider.
 */
val LocalMarkdownTheme = staticCompositionLocalOf { MarkdownTheme() }
