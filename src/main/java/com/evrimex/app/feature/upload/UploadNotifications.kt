/*
 * Builds the upload notifications on one low-importance channel. There is an ongoing progress
 * notification, which UploadJobService attaches to its job under the PROGRESS id; tapping it opens
 * MainActivity, and its Pause action is sent to UploadActionReceiver. There is also a one-off
 * result notification for each item. channel() is called before every build, and creating a
 * channel that already exists does not fail.
 */
package com.evrimex.app.feature.upload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evrimex.app.MainActivity
import com.evrimex.app.R
import com.evrimex.app.core.ui.formatBytes

object UploadNotifications {
    const val CHANNEL = "uploads"
    const val PROGRESS = 1001

    fun channel(c: Context) {
        c.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, c.getString(R.string.upload_channel), NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, every notification shares this one open intent.
     */
    private fun open(c: Context): PendingIntent = PendingIntent.getActivity(
        c, 0,
        Intent(c, MainActivity::class.java).setAction("com.evrimex.app.OPEN_UPLOADS").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun action(c: Context, item: UploadItem, action: String): PendingIntent = PendingIntent.getBroadcast(
        c, (item.id + action).hashCode(),
        Intent(c, UploadActionReceiver::class.java).setAction(action).putExtra("id", item.id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun progress(c: Context, item: UploadItem): Notification {
        channel(c)
        return NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(c.getString(R.string.upload_notif_title, item.title))
            .setContentText("${formatBytes(item.sent)} / ${formatBytes(item.size)}")
            .setProgress(1000, (item.progress * 1000f).toInt(), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open(c))
            .addAction(0, c.getString(R.string.upload_pause), action(c, item, "pause"))
            .build()
    }

    fun finished(c: Context, item: UploadItem, ok: Boolean) {
        // On SDK 33 and later, nothing is posted without the POST_NOTIFICATIONS permission.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        channel(c)
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(c.getString(if (ok) R.string.upload_notif_done else R.string.upload_notif_failed, item.title))
            .setContentText(if (ok) c.getString(R.string.upload_notif_done_body) else item.error)
            .setAutoCancel(true)
            .setContentIntent(open(c))
            .build()
        // Each item has its own notification id, so a later result for the same item replaces the
        // earlier one.
        NotificationManagerCompat.from(c).notify(item.id.hashCode(), n)
    }
}
