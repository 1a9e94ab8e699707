/*
 * Holds the upload screen's fixed Compose fragments as internal top-level lambdas: a top bar,
 * button labels, texts, an empty state and a permission note. Each one reads only string and
 * drawable resources, so it takes no parameters and keeps no state. Because each is a top-level
 * val, its lambda object is created once and the same instance is reused wherever it is passed.
 * The receiver type (LazyItemScope, RowScope, ColumnScope or none) decides which slot each one
 * fits.
 */
package com.evrimex.app.feature.upload

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Panel

/**
 * Null is passed positionally as the second argument between named ones, which Kotlin accepts only
 * because it sits in its own parameter position.
 */
internal val topBarItem: @Composable LazyItemScope.() -> Unit = {
    GlassTopBar(
        title = stringResource(R.string.upload_title),
        null,
        subtitle = stringResource(R.string.upload_subtitle),
    )
}

internal val rootText: @Composable () -> Unit = {
    Text(stringResource(R.string.upload_root))
}

internal val notificationsButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_bell_ring, stringResource(R.string.upload_notifications))
}

internal val addSharedButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_plus, stringResource(R.string.upload_add_shared))
}

/**
 * Unlike the other button contents, this has no icon and sets its text colour directly.
 */
internal val clearButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.upload_clear), color = Layar.cyan)
}

internal val emptyStateContent: @Composable ColumnScope.() -> Unit = {
    EmptyState(
        drawableRes = R.drawable.lc_film,
        title = stringResource(R.string.upload_empty),
        body = stringResource(R.string.upload_empty_body),
    )
}

/**
 * This repeats emptyStateContent's icon and strings inside a Panel as a list item, so changing one
 * does not change the other.
 */
internal val panelItem: @Composable LazyItemScope.() -> Unit = {
    Panel {
        EmptyState(
            drawableRes = R.drawable.lc_film,
            title = stringResource(R.string.upload_empty),
            body = stringResource(R.string.upload_empty_body),
        )
    }
}

internal val permissionNoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.upload_permission_note),
        style = MaterialTheme.typography.bodySmall,
        color = Layar.muted,
    )
}

internal val cancelBodyText: @Composable () -> Unit = {
    Text(stringResource(R.string.upload_cancel_body))
}

internal val backTextButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_back))
}

internal val cancelText: @Composable () -> Unit = {
    Text(stringResource(R.string.upload_cancel))
}

/**
 * Same text as cancelText, but with a RowScope receiver so it fits button content slots.
 */
internal val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.upload_cancel))
}

internal val pauseButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_hourglass, stringResource(R.string.upload_pause))
}

internal val resumeButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_refresh_cw, stringResource(R.string.upload_resume))
}

internal val openButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_play, stringResource(R.string.upload_open))
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_circle_x, stringResource(R.string.upload_cancel))
}

/**
 * Same content as openButtonLabel.
 */
internal val openGhostButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(R.drawable.lc_play, stringResource(R.string.upload_open))
}
