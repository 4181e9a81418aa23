package com.solletec.companion

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFileAction(
    private val launcher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        // This MIME pattern accepts every file type, and picked files come back as a list of Uris.
        launcher.launch("*/*")
    }
}
