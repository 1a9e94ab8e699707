package com.evrimex.app.feature.home

/** Navigation callbacks for the Account screen. */
public class AccountNav(
    public val devices: () -> Unit,
    public val folders: () -> Unit,
    public val manage: (String) -> Unit,
    public val logout: () -> Unit,
)
