/*
 * Drains the queue while holding the shared upload mutex, so only one run transfers at a time.
 * Leftover UPLOADING items go back to QUEUED first. Each next item is marked UPLOADING and handed
 * to uploadEngine, and the Outcome decides what happens. Done and Failed record the state, post a
 * result and move on to the next item. Retry stops the run and returns true. An empty queue or a
 * session mismatch returns false.
 */
package com.evrimex.app.feature.upload

import com.evrimex.app.AppContainer

/** Runs queued uploads one at a time while holding the upload mutex. */
class UploadRunner(private val c: AppContainer) {
    suspend fun run(
        progress: suspend (UploadItem) -> Unit,
        finished: (UploadItem, Boolean) -> Unit,
    ): Boolean {
        val mutex = c.uploadMutex
        // Suspends until any other run releases the mutex.
        mutex.lock()
        try {
            val store = c.uploads.store
            store.items.value.filter { it.state == UploadState.UPLOADING }
                .forEach { store.update(it.id) { u -> u.copy(state = UploadState.QUEUED) } }
            while (true) {
                val item = store.next() ?: return false
                // A session mismatch stops the run without changing the item; signedIn rebinds
                // items to the new session.
                if (c.tokens.read()?.sessionId != item.sessionId) return false
                store.update(item.id) { it.copy(state = UploadState.UPLOADING, error = null) }
                val outcome = try {
                    // The first progress call posts the notification before any bytes are sent.
                    progress(item)
                    c.uploadEngine.run(item.id, progress)
                } finally {
                    // Cancellation must not strand the item in UPLOADING.
                    store.update(item.id) { if (it.state == UploadState.UPLOADING) it.copy(state = UploadState.QUEUED) else it }
                }
                when (outcome) {
                    Outcome.Done -> {
                        // update can return null if the item was removed meanwhile, and then no
                        // notification is posted. The upload URL is cleared and sent is set to the
                        // full size.
                        store.update(item.id) { it.copy(state = UploadState.DONE, tusUrl = null, sent = it.size, error = null) }?.let { finished(it, true) }
                        c.library.invalidate()
                    }
                    is Outcome.Failed -> store.update(item.id) { it.copy(state = UploadState.FAILED, error = outcome.message) }
                        ?.let { finished(it, false) }
                    is Outcome.Retry -> {
                        // The item stays QUEUED with the message, and true tells the job to
                        // reschedule.
                        store.update(item.id) { it.copy(error = outcome.message) }
                        return true
                    }
                }
            }
        } finally { mutex.unlock() }
    }
}
