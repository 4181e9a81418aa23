/*
 * Forwards a chosen slide deck summary's id and title to the view model's PPTX download.
 */
package com.solletec.companion

import com.solletec.companion.net.SlideDeckSummary

internal class DownloadSlideDeckPptxAction(
    private val viewModel: AppViewModel,
) : (SlideDeckSummary) -> Unit {
    override fun invoke(deck: SlideDeckSummary) {
        viewModel.downloadSlideDeckPptx(deck.id, deck.title)
    }
}
