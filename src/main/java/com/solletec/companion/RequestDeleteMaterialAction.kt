/*
 * Forwards the chosen uploaded file summary, whole, to the view model's requestDeleteMaterial.
 */
package com.solletec.companion

import com.solletec.companion.net.UploadedFileSummary

internal class RequestDeleteMaterialAction(
    private val viewModel: AppViewModel,
) : (UploadedFileSummary) -> Unit {
    override fun invoke(file: UploadedFileSummary) {
        viewModel.requestDeleteMaterial(file)
    }
}
