/*
 * Builds a deck's list key from its id, e.g. id 7 gives "deck-7".
 */
package com.solletec.companion.ui

import com.solletec.companion.net.SlideDeckSummary

internal object LessonContentDeckKey : (SlideDeckSummary) -> Any {
    override fun invoke(deck: SlideDeckSummary) = "deck-${deck.id}"
}
