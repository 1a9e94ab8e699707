/*
 * Supplies fixed slot content for the video screen's delete, retry, move, share and edit controls.
 * Each lambda draws a localized string in a Text, a tinted LIcon, or an icon-and-text ButtonLabel.
 * Because they are vals of one object, every caller gets the same lambda instance, so a slot
 * argument stays equal across recompositions.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar

/** Composable lambdas of VideoScreen.kt that capture nothing and are kept as shared singletons. */
internal object ComposableSingletons {
    val deleteButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        // ButtonLabel extends the row scope, so this lambda must keep its RowScope receiver.
        ButtonLabel(R.drawable.lc_trash, stringResource(R.string.action_delete))
    }

    /**
     * Shares the Layar.danger color with deleteConfirmLabel, so a change to that color reaches
     * both.
     */
    val deleteIcon: @Composable () -> Unit = @Composable { LIcon(R.drawable.lc_trash, tint = Layar.danger) }

    val deleteTitle: @Composable () -> Unit = @Composable { Text(stringResource(R.string.delete_video_title)) }

    val deleteBody: @Composable () -> Unit = @Composable { Text(stringResource(R.string.delete_videos_body)) }

    /**
     * Text needs no RowScope; the receiver is kept so the lambda fits slots typed as RowScope
     * content, like button bodies.
     */
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.action_delete), color = Layar.danger)
    }

    /**
     * Shows the same string as editCancelLabel, but the two are separate values, so editing one
     * leaves the other dialog's label unchanged.
     */
    val deleteCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.action_cancel)) }

    val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.action_retry))
    }

    val moveLabel: @Composable RowScope.() -> Unit = @Composable {
        // Layar.cyan gives this label the same color as editIcon's tint.
        Text(stringResource(R.string.action_move), color = Layar.cyan)
    }

    val shareButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        ButtonLabel(R.drawable.lc_share, stringResource(R.string.share_link))
    }

    val editIcon: @Composable () -> Unit = @Composable { LIcon(R.drawable.lc_pencil, tint = Layar.cyan) }

    val editTitle: @Composable () -> Unit = @Composable { Text(stringResource(R.string.edit_title)) }

    val titleFieldLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.field_title)) }

    val descriptionFieldLabel: @Composable () -> Unit = @Composable { Text(stringResource(R.string.field_description)) }

    val saveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.action_save))
    }

    val editCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.action_cancel))
    }
}
