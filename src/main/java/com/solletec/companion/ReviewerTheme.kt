package com.solletec.companion

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Light Material 3 theme in the navy of the home header; no dynamic colours. */
@Composable
fun ReviewerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF0B2E6B),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFD8E2F7),
            onPrimaryContainer = Color(0xFF0B2E6B),
            secondary = Color(0xFF1E4FA3),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFDCE6FA),
            onSecondaryContainer = Color(0xFF0B2E6B),
            tertiary = Color(0xFFF2C230),
            background = Color(0xFFF6F8FC),
            surface = Color(0xFFF6F8FC),
            outline = Color(0xFFD0D6E2),
        ),
        content = content,
    )
}
