/*
 * One-argument callback that passes the given slide deck summary unchanged to the view model's
 * downloadSlideDeck.
 */
package com.solletec.companion

import com.solletec.companion.net.SlideDeckSummary

internal class DownloadSlideDeckAction(
    private val viewModel: AppViewModel,
) : Function1<SlideDeckSummary, Unit> {
    override fun invoke(deck: SlideDeckSummary) {
        viewModel.downloadSlideDeck(deck)
    }
}
