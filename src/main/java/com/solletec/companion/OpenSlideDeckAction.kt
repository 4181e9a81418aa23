/*
 * One-argument callback that passes the chosen slide deck unchanged to the view model's
 * openSlideDeck.
 */
package com.solletec.companion

import com.solletec.companion.net.SlideDeckSummary

internal class OpenSlideDeckAction(
    private val viewModel: AppViewModel,
) : Function1<SlideDeckSummary, Unit> {
    override fun invoke(deck: SlideDeckSummary) {
        viewModel.openSlideDeck(deck)
    }
}
