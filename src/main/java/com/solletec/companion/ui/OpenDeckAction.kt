package com.solletec.companion.ui

import com.solletec.companion.net.DeckDownload

/**
 * Binds one deck to onOpenDeck so it can be passed as a no-argument callback.
 */
internal class OpenDeckAction(
    private val onOpenDeck: (DeckDownload) -> Unit,
    deck: DeckDownload,
) : Function0<Unit> {
    private val deck: DeckDownload = deck

    override fun invoke() {
        onOpenDeck.invoke(deck)
    }
}
