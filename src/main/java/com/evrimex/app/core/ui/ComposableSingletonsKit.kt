/*
 * Holds reusable composable lambdas: empty column and row bodies, and two muted 18 dp icons for
 * the clear and search actions.
 */
package com.evrimex.app.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evrimex.app.R

object KitSingletons {
	/**
	 * Being an object property, this lambda is built once and shared by every caller.
	 */
	internal val emptyColumn: @Composable ColumnScope.() -> Unit = {
	}

	/**
	 * Row counterpart of emptyColumn, also created once.
	 */
	internal val emptyRow: @Composable RowScope.() -> Unit = {
	}

	// Ikon hapus dengan deskripsi aksesibilitas
	internal val clearIcon: (@Composable () -> Unit) = {
		LIcon(R.drawable.lc_circle_x,
			tint = Layar.muted,
			contentDescription = stringResource(R.string.action_clear),
			size = 18.dp)
	}

	// Ikon pencarian
	internal val searchIcon: (@Composable () -> Unit) = {
		LIcon(R.drawable.lc_search,
			tint = Layar.muted,
			size = 18.dp)
	}
}
