/*
 * Zero-argument callback that forwards to the view model's downloadAndInstall method.
 */
package com.solletec.companion

internal class DownloadAndInstallAction(
    private val viewModel: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.downloadAndInstall()
    }
}
