/*
 * Runs the upload queue in a WorkManager coroutine worker by calling UploadRunner.run with two
 * callbacks. The progress callback, throttled to one update per second, promotes the worker to a
 * foreground service with a progress notification, and the finished callback posts a notification
 * per item. The Boolean that run returns decides between retry and success.
 */
package com.evrimex.app.feature.upload

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.evrimex.app.LayarApp

private const val PROGRESS_INTERVAL_MS = 1_000L
private const val PROGRESS_NOTIFICATION_ID = UploadNotifications.PROGRESS

/**
 * Runs the upload queue, showing a throttled foreground progress notification and a
 * notification per finished item. Asks WorkManager to retry when the runner reports so.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as LayarApp).container
        // Starting at zero lets the first progress call through, and later calls fall within the
        // interval; for example, calls at 5000 and 5600 ms update once, because 600 is less than
        // 1000.
        var lastProgressAt = 0L

        val retry = UploadRunner(container).run(
            progress = { item ->
                val now = System.currentTimeMillis()
                if (now - lastProgressAt < PROGRESS_INTERVAL_MS) return@run
                lastProgressAt = now

                val notification = UploadNotifications.progress(applicationContext, item)
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later the data-sync foreground service type is passed.
                    ForegroundInfo(
                        PROGRESS_NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                    )
                } else {
                    ForegroundInfo(PROGRESS_NOTIFICATION_ID, notification)
                }
                setForeground(info)
            },
            finished = { item, failed ->
                UploadNotifications.finished(applicationContext, item, failed)
            },
        )

        // A true result from run asks WorkManager to reschedule this work.
        return if (retry) Result.retry() else Result.success()
    }
}
