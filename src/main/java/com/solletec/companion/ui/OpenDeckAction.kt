/*
 * Binds one deck to the open callback, so a no-argument call passes that deck.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.DeckDownload

internal class OpenDeckAction(
    private val onOpenDeck: (DeckDownload) -> Unit,
    private val deck: DeckDownload,
) : Function0<Unit> {
    override fun invoke() {
        onOpenDeck(deck)
    }
}
