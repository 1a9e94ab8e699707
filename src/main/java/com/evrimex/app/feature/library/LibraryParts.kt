/*
 * Draws one library entry as a card. VideoRow builds the card: the Thumbnail with a check mark
 * when the row is selected, the title, then a status chip, a blocked chip, a line of views and
 * size, the upload date and a progress bar. Each of these appears only when the fields of the
 * given Video call for it. Selection comes from the caller, and taps and long presses go back
 * through the callbacks, so the row keeps no state of its own.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.evrimex.app.R
import com.evrimex.app.core.network.Video
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Pill
import com.evrimex.app.core.ui.formatBytes
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatDate
import com.evrimex.app.core.ui.formatDuration
import com.evrimex.app.core.ui.glassPanel

/**
 * Only five status strings have their own label. Every other value, including "failed" or an
 * unknown string such as "deleted", falls through to the failed label.
 */
@Composable
internal fun statusLabel(status: String): String = stringResource(
    when (status) {
        "ready" -> R.string.status_ready
        "queued" -> R.string.status_queued
        "uploading" -> R.string.status_uploading
        "encoding" -> R.string.status_encoding
        "processing" -> R.string.status_processing
        else -> R.string.status_failed
    },
)

@Composable
internal fun StatusChip(status: String, progress: Int) {
    // Only "ready" and "failed" get their own color and icon. Every other status, known or not,
    // gets the violet hourglass.
    val (color, icon) = when (status) {
        "ready" -> Layar.ok to R.drawable.lc_circle_check
        "failed" -> Layar.danger to R.drawable.lc_circle_x
        else -> Layar.violet to R.drawable.lc_hourglass
    }
    // The percent is added only while encoding and only for values 1 to 99, so 0 and 100 show no
    // number. For example, encoding at 42 gives the label plus " 42%". Other statuses ignore
    // progress.
    val text = statusLabel(status) +
        if (status == "encoding" && progress in 1..99) " $progress%" else ""
    Pill(text = text, color = color, icon = icon)
}

@Composable
internal fun Thumbnail(url: String?, length: Int?, modifier: Modifier = Modifier) {
    // The height comes from the width the caller gives, at 16:9. The gradient shows behind a
    // loading image and when there is no url.
    Box(
        modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFF2A1D52), Color(0xFF0B3A44))),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (url != null) {
            // Crop fills the whole 16:9 box without letterboxing. The image has no description
            // because it is decorative.
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // The duration badge is drawn only when length is known. The outer padding insets it from
        // the corner, and the inner padding sits inside the dark background.
        if (length != null) {
            Text(
                formatDuration(length),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VideoRow(
    v: Video,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The text is read here because stringResource is composable and cannot be called inside the
    // semantics lambda.
    val selectedDesc = stringResource(R.string.video_selected)
    // Order matters here. The selection tint is drawn over the glass panel. Click handling comes
    // before the final padding, so the padded area also takes taps. The extra description is added
    // only while the row is selected.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glassPanel()
            .background(
                if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                else Color.Transparent,
            )
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .then(
                if (selected) Modifier.semantics { contentDescription = selectedDesc }
                else Modifier,
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the width fixed at 112dp and the 16:9 ratio, the thumbnail is 63dp tall.
        Box(Modifier.width(112.dp)) {
            Thumbnail(url = v.thumbnail, length = v.length)
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp),
                )
            }
        }
        // weight(1f) gives this column all the width left after the thumbnail and spacing.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                v.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A ready video shows no status chip. The blocked chip appears for any non-null
                // blocked value.
                if (v.status != "ready") StatusChip(v.status, v.progress)
                if (v.blocked != null) BlockedChip()
                // listOfNotNull drops the size when it is null, so the line can hold the view
                // count alone. Otherwise the two parts are joined with " · ".
                val meta = listOfNotNull(
                    stringResource(R.string.video_views, formatCount(v.views)),
                    v.size?.let { formatBytes(it) },
                ).joinToString(" · ")
                Text(
                    meta,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                formatDate(v.uploadedAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Progress is taken as a percent and turned into a fraction, so 42 gives 0.42. The
            // lambda form reads the value when the bar draws.
            if (v.status == "encoding" || v.status == "processing") {
                LinearProgressIndicator(
                    progress = { v.progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
internal fun BlockedChip() {
    // Uses the same Pill as StatusChip, with a danger color and a shield icon.
    Pill(
        icon = R.drawable.lc_shield_alert,
        text = stringResource(R.string.video_blocked),
        color = Layar.danger,
    )
}
