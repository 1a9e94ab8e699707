/*
 * Sits in front of UploadStore. It validates picked content URIs, queues the accepted ones and
 * starts the background transfer. On SDK 34 and later the transfer is a user-initiated
 * JobScheduler job; on older versions it is unique WorkManager work. Pause, resume, cancel and the
 * sign-in calls first change item state in the store, then call schedule, and a replace there
 * cancels the current run. The class holds persistable read permission on each URI while any
 * stored item still uses it. source() reopens that URI at a byte offset so a transfer can
 * continue.
 */
package com.evrimex.app.feature.upload

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.UploadLimits
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class UploadManager(
    private val context: Context,
    val store: UploadStore,
    private val api: ApiClient,
    private val sessionId: () -> String?
) {
    private val prefs = context.getSharedPreferences("uploads", Context.MODE_PRIVATE)
    /**
     * The setting defaults to Wi-Fi only when it was never stored.
     */
    private val _wifiOnly = MutableStateFlow(prefs.getBoolean(WIFI_ONLY, true))
    val wifiOnly = _wifiOnly.asStateFlow()
    val items get() = store.items

    fun setWifiOnly(on: Boolean) {
        prefs.edit().putBoolean(WIFI_ONLY, on).apply()
        _wifiOnly.value = on
        // The job is replaced so that the new network constraint applies to it.
        schedule(replace = true)
    }

    // Validates each pick (readability, size, type) and returns the rejected
    // ones with a reason; accepted picks are queued.
    fun add(uris: List<Uri>, userId: String, folderId: String?, limits: UploadLimits?): List<Rejected> {
        // Without a session, every pick is rejected as UNREADABLE and nothing is queued.
        val session = sessionId() ?: return uris.map {
            Rejected(it.lastPathSegment ?: "?", Rejected.Reason.UNREADABLE)
        }
        val resolver = context.contentResolver
        val rejected = ArrayList<Rejected>()
        val created = ArrayList<UploadItem>()

        // distinct() removes duplicates within this call only; a URI that is already queued can be
        // added again.
        for (uri in uris.distinct()) {
            if (uri.scheme != "content") {
                rejected += Rejected("?", Rejected.Reason.UNREADABLE)
                continue
            }
            val info = describe(resolver, uri)
            if (info == null) {
                rejected += Rejected(uri.lastPathSegment ?: "?", Rejected.Reason.UNREADABLE)
                continue
            }
            // The checks run in order: empty, then size, then extension. With no limits, only
            // emptiness is checked. The extension comes from the display name, so "Clip.MOV" is
            // checked as "mov", and a name without a dot is checked as an empty extension.
            val reason = when {
                info.size <= 0L -> Rejected.Reason.EMPTY
                limits != null && info.size > limits.maxBytes -> Rejected.Reason.TOO_LARGE
                limits != null &&
                    info.name.substringAfterLast('.', "").lowercase() !in limits.extensions -> Rejected.Reason.TYPE
                else -> null
            }
            if (reason != null) {
                rejected += Rejected(info.name, reason)
                continue
            }
            // If the provider refuses a persistable grant, the failure is ignored and the item is
            // still queued.
            runCatching {
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            created += UploadItem(
                id = UUID.randomUUID().toString(),
                userId = userId,
                sessionId = session,
                uri = uri.toString(),
                name = info.name,
                size = info.size,
                mime = info.mime,
                title = info.name.substringBeforeLast('.').take(200).ifBlank { info.name },
                folderId = folderId,
            )
        }
        // A plain schedule keeps any job that is already pending or running.
        if (created.isNotEmpty()) {
            store.add(created)
            schedule()
        }
        return rejected
    }

    fun pause(id: String, startOthers: Boolean = true) {
        store.update(id) { if (it.active) it.copy(state = UploadState.PAUSED) else it }
        // With startOthers false, every active item is paused, and schedule then cancels without
        // starting anything.
        if (!startOthers) {
            store.items.value.filter { it.active }
                .forEach { store.update(it.id) { t -> t.copy(state = UploadState.PAUSED) } }
        }
        // The replace cancels the current run so the paused item stops. With start true, the next
        // queued item is picked up by a new run.
        schedule(replace = true, start = startOthers)
    }

    fun resume(id: String) {
        store.update(id) {
            // Only PAUSED or FAILED items go back to QUEUED, with their error cleared.
            if (it.state == UploadState.PAUSED || it.state == UploadState.FAILED)
                it.copy(state = UploadState.QUEUED, error = null) else it
        }
        schedule(replace = true)
    }

    fun cancel(id: String) {
        val item = store.get(id) ?: return
        // The item is removed before rescheduling so the new run cannot pick it up again.
        store.remove(setOf(id))
        if (item.active) {
            // Restart scheduling so the running transfer for this item stops.
            schedule(replace = true)
        }
        // release runs after the removal, so its check only sees the items that remain.
        release(item)
    }

    // Another account signed in: drop everyone else's work, move ours to the
    // new session.
    fun signedIn(userId: String) {
        val foreign = store.items.value.filter { it.userId != userId }
        if (foreign.isNotEmpty()) {
            store.remove(foreign.map { it.id }.toSet())
            foreign.forEach { release(it) }
        }
        // Without a session, other accounts' items are still dropped, but this user's items are
        // not rebound and nothing is scheduled.
        val session = sessionId() ?: return
        // Items are rebound to the current session because UploadRunner stops at any item whose
        // session differs from the stored token.
        store.items.value.filter { it.userId == userId }
            .forEach { store.update(it.id) { t -> t.copy(sessionId = session) } }
        schedule()
    }

    // Stops any running transfer without starting a new one.
    fun signedOut() = schedule(replace = true, start = false)

    fun clearFinished() {
        val done = store.items.value.filter { it.state == UploadState.DONE }
        store.remove(done.map { it.id }.toSet())
        done.forEach { release(it) }
    }

    fun schedule(replace: Boolean = false, start: Boolean = true) {
        if (Build.VERSION.SDK_INT >= 34) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // The cancel comes before the early returns, so a replace stops the job even when
            // nothing new is started.
            if (replace) scheduler.cancel(JOB)
            if (!start || store.next() == null || sessionId() == null) return
            // A plain schedule leaves an existing pending job in place.
            if (!replace && scheduler.getPendingJob(JOB) != null) return
            // The upload estimate is the remaining bytes of all active items, each floored at
            // zero. For example, 100 MB with 40 MB sent counts as 60 MB.
            val job = JobInfo.Builder(JOB, ComponentName(context, UploadJobService::class.java))
                .setUserInitiated(true)
                .setEstimatedNetworkBytes(
                    0L,
                    store.items.value.filter { it.active }.sumOf { (it.size - it.sent).coerceAtLeast(0L) },
                )
                .setRequiredNetworkType(
                    if (_wifiOnly.value) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
                )
                .setBackoffCriteria(
                    30_000L,
                    JobInfo.BACKOFF_POLICY_EXPONENTIAL,
                )
                .build()
            // A rejected or refused schedule marks the queued items FAILED so that the problem
            // shows up in the list.
            try {
                if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                    schedulingFailed()
                }
            } catch (e: IllegalStateException) {
                schedulingFailed()
            } catch (e: SecurityException) {
                schedulingFailed()
            }
        } else {
            val wm = WorkManager.getInstance(context)
            // Below SDK 34, start false only cancels the unique work.
            if (!start) {
                wm.cancelUniqueWork(WORK)
                return
            }
            // With replace, work is enqueued even when nothing is queued, so REPLACE still cancels
            // the running work.
            if (store.next() == null && !replace) return
            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (_wifiOnly.value) NetworkType.UNMETERED else NetworkType.CONNECTED
                        )
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            wm.enqueueUniqueWork(
                WORK,
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }
    }

    // Surfaces a scheduling failure on every queued transfer.
    private fun schedulingFailed() {
        // Only QUEUED items are marked. Resume moves them back to QUEUED.
        store.items.value.filter { it.state == UploadState.QUEUED }.forEach {
            store.update(it.id) { t ->
                t.copy(
                    state = UploadState.FAILED,
                    error = "Android could not start this transfer. Open this screen and tap Resume.",
                )
            }
        }
    }

    private fun release(item: UploadItem) {
        // The grant is kept while any remaining item refers to the same URI, so callers remove
        // items before calling this.
        if (store.items.value.any { it.uri == item.uri }) return
        runCatching {
            context.contentResolver.releasePersistableUriPermission(
                Uri.parse(item.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    // Each call opens a fresh stream positioned at the given offset; the file
    // descriptor is seeked directly when possible, otherwise bytes are skipped.
    fun source(item: UploadItem): ByteSource = ByteSource { offset ->
        val uri = Uri.parse(item.uri)
        val cr = context.contentResolver
        // If the descriptor cannot be opened, the code falls back to a plain input stream.
        val fd = runCatching { cr.openFileDescriptor(uri, "r") }.getOrNull()
        // The picked file must still be the file that was validated at
        // selection time. A changed size cannot continue safely.
        if (fd != null && fd.statSize >= 0 && fd.statSize != item.size) {
            fd.close()
            throw FileNotFoundException("The selected file changed. Choose it again.")
        }
        // If positioning the channel throws, the descriptor is closed and the stream path below is
        // used.
        val channel = fd?.let { runCatching { FileInputStream(it.fileDescriptor).also { s -> s.channel.position(offset) } }.getOrElse { fd.close(); null } }
        if (fd != null && channel != null) {
            // Closing the returned stream also closes the descriptor it reads from.
            object : FilterInputStream(channel) {
                override fun close() { super.close(); fd.close() }
            }
        } else {
            // A provider that returns no stream is treated as a missing file.
            val input = cr.openInputStream(uri) ?: throw FileNotFoundException(item.name)
            var toSkip = offset
            while (toSkip > 0) {
                // skip may return 0 before the end of the data. A single read then tells progress
                // from end of file. For example, with 10 bytes left to skip, a skip of 0 followed
                // by a successful read leaves 9.
                val skipped = input.skip(toSkip)
                if (skipped > 0) toSkip -= skipped
                else if (input.read() >= 0) toSkip--
                else { input.close(); throw IOException("The file ended while seeking.") }
            }
            input
        }
    }

    private data class Info(val name: String, val size: Long, val mime: String)

    /**
     * Returns null if any query or open throws, and add() then reports the pick as UNREADABLE.
     */
    private fun describe(resolver: ContentResolver, uri: Uri): Info? {
        return runCatching {
            var name: String? = null
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst()) {
                    name = it.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { i -> i >= 0 }?.let(it::getString)
                    // A missing or null SIZE column becomes -1.
                    size = it.getColumnIndex(OpenableColumns.SIZE).takeIf { i -> i >= 0 && !it.isNull(i) }?.let(it::getLong) ?: -1L
                } }
            // If the size stays unknown here, it remains -1, and add() rejects the file as EMPTY.
            if (size < 0) size = resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            // A provider that reports no type is treated as video/mp4.
            val mime = resolver.getType(uri) ?: "video/mp4"
            var display = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "video"
            // Some providers hand back a display name with no extension;
            // derive it from the MIME type.
            if ('.' !in display) {
                // For example, "clip" with type video/mp4 becomes "clip.mp4" when the MIME map
                // knows that type.
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { display += ".$it" }
            }
            Info(display, size, mime)
        }.getOrNull()
    }

    private companion object {
        const val WORK = "uploads"
        const val WIFI_ONLY = "wifi_only"
        /**
         * The same id is used to schedule, look up and cancel the single upload job.
         */
        const val JOB = 1002
    }
}

fun uploadStoreFile(context: Context): File = File(context.filesDir, "uploads.json")
