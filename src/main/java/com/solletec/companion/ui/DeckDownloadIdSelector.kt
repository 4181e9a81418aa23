/*
 * Returns a deck download's deckId, widened to Any.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.DeckDownload

internal object DeckDownloadIdSelector : (DeckDownload) -> Any {
    override fun invoke(download: DeckDownload): Any = download.deckId
}
