/*
 * Holds the library screen's fixed bits of UI as composable lambdas: a loading spinner for the end
 * of a lazy list, the text and buttons of the delete and move dialogs, and labels and icons for
 * selection mode. None of them reads any state, so each renders the same for every caller apart
 * from resources and theme.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evrimex.app.R
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar

/**
 * Because these are vals on an object, each lambda is created once and every access returns that
 * same instance.
 */
internal object LibraryScreenSingletons {
  internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) {
        // Modifier.align overrides the Box's TopStart alignment, so the spinner sits centred in
        // the padded full-width row.
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
    }
  }

  internal val deleteVideosBody: @Composable () -> Unit = {
    Text(text = stringResource(R.string.delete_videos_body))
  }

  /**
   * The RowScope receiver fits button content slots, and the error colour marks the destructive
   * choice.
   */
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error)
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }

  internal val manageFoldersText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.folders_manage), color = MaterialTheme.colorScheme.primary)
  }

  /**
   * The cancel string doubles as the content description, so screen readers announce the icon's
   * action.
   */
  internal val cancelSelectionIcon: @Composable () -> Unit = {
    LIcon(iconId = R.drawable.lc_circle_x, contentDescription = stringResource(R.string.action_cancel))
  }

  internal val selectAllLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_select_all), color = Layar.cyan)
  }

  internal val moveLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_move), color = Layar.cyan)
  }

  /**
   * The danger tint sets this icon apart from the cyan selection-mode labels.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    LIcon(iconId = R.drawable.lc_trash, contentDescription = stringResource(R.string.action_delete), tint = Layar.danger)
  }

  internal val moveTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.move_title))
  }

  /**
   * Unlike moveLabel, this one keeps the default text colour.
   */
  internal val moveConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_move))
  }

  internal val moveCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }
}
