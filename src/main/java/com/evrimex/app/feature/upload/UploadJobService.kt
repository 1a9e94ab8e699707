/*
 * Runs the upload queue as a user-initiated JobScheduler job, which UploadManager.schedule uses on
 * SDK 34 and later. onStartJob posts the progress notification for the next item, then drains the
 * queue with UploadRunner on an IO coroutine. The result goes back through jobFinished. onStopJob
 * cancels that coroutine, and onDestroy cancels the whole scope.
 */
package com.evrimex.app.feature.upload

import android.app.job.JobParameters
import android.app.job.JobService
import com.evrimex.app.LayarApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class UploadJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var task: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val c = (application as LayarApp).container
        // The notification is attached before any work starts. If the queue is empty, none is
        // posted here.
        c.uploads.store.next()?.let {
            setNotification(params, UploadNotifications.PROGRESS, UploadNotifications.progress(this, it), JOB_END_NOTIFICATION_POLICY_REMOVE)
        }
        task = scope.launch {
            // Starting at 0 means the first progress callback always posts an update.
            var lastNotifiedAt = 0L
            val runner = UploadRunner(c)
            try {
                val finished = runner.run(
                    progress = { item ->
                        // Refresh the progress notification at most once per second.
                        val now = System.currentTimeMillis()
                        if (now - lastNotifiedAt >= 1_000) {
                            lastNotifiedAt = now
                            setNotification(
                                params,
                                UploadNotifications.PROGRESS,
                                UploadNotifications.progress(this@UploadJobService, item),
                                JOB_END_NOTIFICATION_POLICY_REMOVE
                            )
                        }
                    },
                    finished = { item, ok -> UploadNotifications.finished(this@UploadJobService, item, ok) },
                )
                // UploadRunner returns true only for a Retry outcome, which asks the system to
                // reschedule the job under its exponential backoff. False ends the job for good.
                jobFinished(params, finished)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a job stopped through onStopJob does not also
                // call jobFinished.
                throw e
            } catch (_: Exception) {
                // Any other failure asks for a reschedule rather than dropping the queue.
                jobFinished(params, true)
            }
        }
        // True tells the system that the work continues on the coroutine after this method
        // returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel()
        // When the user stops the job, every active item is paused and false is returned so the
        // system does not retry. Any other stop reason returns true to ask for a reschedule.
        if (params.stopReason == JobParameters.STOP_REASON_USER) {
            val store = (application as LayarApp).container.uploads.store
            store.items.value.filter { it.active }.forEach { store.update(it.id) { u -> u.copy(state = UploadState.PAUSED) } }
            return false
        }
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
