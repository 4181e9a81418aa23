/*
 * Builds WebViews for SVG display, with JavaScript off and a transparent background.
 */
package com.solletec.companion.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.graphics.Color

internal object SvgWebViewFactory : (Context) -> WebView {
    override fun invoke(context: Context): WebView = WebView(context).apply {
        settings.apply {
            javaScriptEnabled = false
            // Stops the view from fetching any network resources the loaded content references.
            blockNetworkLoads = true
        }
        setBackgroundColor(Color.Transparent.value.toInt())
    }
}
