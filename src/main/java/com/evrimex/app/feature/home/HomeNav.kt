package com.evrimex.app.feature.home

/** Navigation callbacks for the Home screen. */
public class HomeNav(
    public val video: (String) -> Unit,
    public val library: () -> Unit,
    public val upload: () -> Unit,
    public val manage: (String) -> Unit,
    public val account: () -> Unit,
    public val folders: () -> Unit,
)
