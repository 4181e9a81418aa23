package com.solletec.companion

import com.solletec.companion.net.ApiException
import com.solletec.companion.net.PendingAttempt
import kotlinx.coroutines.flow.update

/**
 * Replay offline-queued submissions once back online. A queued submission that is permanently
 * rejected is dropped on retry, so one bad item can neither wedge the rest of the queue nor keep
 * re-showing the same error every time we reconnect.
 */
internal suspend fun AppViewModel.syncPendingWork(queue: List<PendingAttempt>) {
        // This counts accepted items and is passed to stopSync on every exit path.
        var synced = 0
        for (pending in queue) {
            // runCatching also catches non-API exceptions; they have no status, so they keep the
            // item and end the pass.
            val outcome = runCatching { api.submit(pending.reviewerId, pending.answers) }
            outcome.onSuccess {
                offline.removePending(pending.id)
                synced += 1
            }
            outcome.onFailure { e ->
                val status = (e as? ApiException)?.status
                // For example, 400 or 422 drops the item, while 401, 5xx or a network error keeps
                // it queued.
                if (status != null && status in 400..499 && status != 401) {
                    // The server will never accept this one; drop it so later items still sync.
                    offline.removePending(pending.id)
                    _state.update {
                        it.copy(error = "\"${pending.reviewerTitle}\" could not be submitted: ${e.message}")
                    }
                } else {
                    // Leave it queued. Network / auth problems can clear up on a later pass.
                    stopSync(synced)
                    // Returning here keeps the remaining items queued in their original order.
                    return
                }
            }
        }
        stopSync(synced)
}
