package com.evrimex.app

import kotlinx.serialization.Serializable

/** Folder library screen. */
@Serializable internal object FoldersRoute
