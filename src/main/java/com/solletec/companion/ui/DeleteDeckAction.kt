/*
 * Binds one deck to the delete callback, so a no-argument call passes that deck.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.DeckDownload

internal class DeleteDeckAction(
    private val onDeleteDeck: (DeckDownload) -> Unit,
    private val deck: DeckDownload,
) : Function0<Unit> {
    override fun invoke() {
        onDeleteDeck(deck)
    }
}
