package com.solletec.companion.ui

import com.solletec.companion.net.DeckDownload

// Content type for each deck row; all rows share the same (null) type.
@Suppress("FunctionName")
private object OfflineDeckContentType : (DeckDownload) -> Any? {
    /**
     * Every deck returns null, so all rows share one content type.
     */
    override fun invoke(item: DeckDownload): Any? = null
}
