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
 * Every lambda here reads only resources and theme values and captures no state, so one shared
 * instance serves each call site and recomposition.
 */
internal object LibraryScreenSingletons {
  /**
   * Used as a lazy-list item: a full-width row padded by 16dp on every side.
   */
  internal val `lambda$560872092`: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) {
        // Center overrides the box's TopStart default for this child only, so the spinner sits
        // centred in the padded row.
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
    }
  }

  internal val `lambda$-1662430573`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.delete_videos_body))
  }

  /**
   * The error colour marks delete as the destructive choice, set apart from cancel.
   */
  internal val `lambda$-1326021109`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$77848077`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }

  internal val `lambda$-299058019`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.folders_manage), color = MaterialTheme.colorScheme.primary)
  }

  /**
   * The description gives this icon-only control a spoken label for accessibility services.
   */
  internal val `lambda$-733609123`: @Composable () -> Unit = {
    LIcon(iconId = R.drawable.lc_circle_x, contentDescription = stringResource(R.string.action_cancel))
  }

  internal val `lambda$-920768290`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_select_all), color = Layar.cyan)
  }

  internal val `lambda$-1984322425`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_move), color = Layar.cyan)
  }

  internal val `lambda$1781977926`: @Composable () -> Unit = {
    LIcon(iconId = R.drawable.lc_trash, contentDescription = stringResource(R.string.action_delete), tint = Layar.danger)
  }

  internal val `lambda$-1744476518`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.move_title))
  }

  internal val `lambda$825535873`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_move))
  }

  internal val `lambda$1236146239`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }
}
