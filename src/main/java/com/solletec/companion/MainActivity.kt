/*
 * Android entry point that hosts the Compose UI: ReviewerTheme wraps a full-screen Surface painted
 * with the theme background, which hosts ReviewerApp.
 */
package com.solletec.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the UI draw behind the status and navigation bars, so inner content must handle
        // insets itself.
        enableEdgeToEdge()
        setContent {
            ReviewerTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ReviewerApp()
                }
            }
        }
    }
}
