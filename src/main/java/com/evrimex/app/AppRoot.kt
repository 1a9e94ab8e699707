package com.evrimex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.evrimex.app.ads.adActivity
import com.evrimex.app.core.auth.Gate
import com.evrimex.app.core.auth.SessionState
import com.evrimex.app.core.navigation.InternalLink
import com.evrimex.app.core.navigation.SafeLinks
import com.evrimex.app.core.network.AppConfig
import com.evrimex.app.core.ui.CenterMessage
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GradientButton
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.errorText
import com.evrimex.app.feature.auth.ForgotScreen
import com.evrimex.app.feature.auth.ForgotViewModel
import com.evrimex.app.feature.auth.LoginScreen
import com.evrimex.app.feature.auth.LoginViewModel
import com.evrimex.app.feature.auth.RegisterScreen
import com.evrimex.app.feature.auth.RegisterViewModel
import com.evrimex.app.feature.explore.ExploreScreen
import com.evrimex.app.feature.explore.ExploreViewModel
import com.evrimex.app.feature.home.AccountNav
import com.evrimex.app.feature.home.AccountScreen
import com.evrimex.app.feature.home.DevicesScreen
import com.evrimex.app.feature.home.DevicesViewModel
import com.evrimex.app.feature.home.HomeNav
import com.evrimex.app.feature.home.HomeScreen
import com.evrimex.app.feature.library.FoldersScreen
import com.evrimex.app.feature.library.FoldersViewModel
import com.evrimex.app.feature.library.LibraryScreen
import com.evrimex.app.feature.library.LibraryViewModel
import com.evrimex.app.feature.library.VideoScreen
import com.evrimex.app.feature.library.VideoViewModel
import com.evrimex.app.feature.explore.WatchScreen
import com.evrimex.app.feature.explore.WatchViewModel
import com.evrimex.app.feature.manage.ManageScreen
import com.evrimex.app.feature.manage.ManageViewModel
import com.evrimex.app.feature.reports.ReportsScreen
import com.evrimex.app.feature.upload.UploadScreen
import kotlinx.coroutines.launch

/** Boot, then the gate, then the signed-out or the signed-in navigation. */
@Composable
fun AppRoot(c: AppContainer) {
    val context = LocalContext.current
    val boot: BootViewModel = viewModel {
        BootViewModel(c.account, c.session, context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt())
    }
    val state by boot.boot.collectAsStateWithLifecycle()
    val gate by c.session.gate.collectAsStateWithLifecycle()
    val session by c.session.state.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize()) {
        when (val b = state) {
            Boot.Loading -> CenterMessage(null, loading = true)
            is Boot.Failed -> CenterMessage(errorText(b.error)) {
                GradientButton({ boot.start() }, Modifier.fillMaxWidth(), content = ComposableSingletonsAppRootKt.retryLabel)
            }
            is Boot.Ready -> when (val g = gate) {
                Gate.UpgradeRequired -> UpdateScreen(b.config)
                is Gate.Maintenance -> CenterMessage(stringResource(R.string.gate_maintenance_title), g.message.ifBlank { null }) {
                    GradientButton({ boot.start() }, Modifier.fillMaxWidth(), content = ComposableSingletonsAppRootKt.retryLabelSecond)
                }
                Gate.Open -> when (val s = session) {
                    SessionState.Restoring -> CenterMessage(null, loading = true)
                    is SessionState.SignedOut -> SignedOutNav(c, b.config, s)
                    is SessionState.SignedIn -> SignedInNav(c, b.config, s)
                }
            }
        }
    }
}

@Composable
private fun UpdateScreen(config: AppConfig) {
    val context = LocalContext.current
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    CenterMessage(stringResource(R.string.gate_update_title), stringResource(R.string.gate_update_body)) {
        GradientButton({ open(config.updateUrlPlay) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAppRootKt.updateLabel)
        config.updateUrlApk?.let { apk ->
            GhostButton({ open(apk) }, Modifier.fillMaxWidth(), content = ComposableSingletonsAppRootKt.updateApkLabel)
        }
    }
}

@Composable
private fun SignedOutNav(c: AppContainer, config: AppConfig, signedOut: SessionState.SignedOut) {
    val nav = rememberNavController()
    NavHost(nav, startDestination = LoginRoute) {
        composable<LoginRoute> {
            LoginScreen(
                viewModel { LoginViewModel(c.account) },
                config,
                signedOut.reason,
                toRegister = { nav.navigate(RegisterRoute) },
                toForgot = { nav.navigate(ForgotRoute) },
            )
        }
        composable<RegisterRoute> {
            RegisterScreen(viewModel { RegisterViewModel(c.account) }, config, toLogin = { nav.popBackStack() })
        }
        composable<ForgotRoute> {
            ForgotScreen(viewModel { ForgotViewModel(c.account) }, back = { nav.popBackStack() })
        }
    }
}

/** The bottom bar's sections, in order. */
private val TABS = listOf(
    Tab(HomeRoute, R.string.tab_home, R.drawable.lc_sparkles) { it.hasRoute(HomeRoute::class) },
    Tab(LibraryRoute(), R.string.library_title, R.drawable.lc_film) { it.hasRoute(LibraryRoute::class) || it.hasRoute(FoldersRoute::class) },
    Tab(UploadRoute, R.string.upload_title, R.drawable.lc_cloud_upload) { it.hasRoute(UploadRoute::class) },
    Tab(ExploreRoute, R.string.explore_title, R.drawable.lc_globe) { it.hasRoute(ExploreRoute::class) || it.hasRoute(ChannelRoute::class) },
    Tab(AccountRoute, R.string.tab_account, R.drawable.lc_user_round) { it.hasRoute(AccountRoute::class) || it.hasRoute(DevicesRoute::class) },
)

@Composable
private fun SignedInNav(c: AppContainer, config: AppConfig, signedIn: SessionState.SignedIn) {
    val me = signedIn.me
    val sessionId = c.tokens.read()?.sessionId.orEmpty()
    val nav = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val logout = remember(c) { SignedInNavLogout(c) }
    val entry by nav.currentBackStackEntryAsState()
    val destination = entry?.destination
    val link by c.internalLink.collectAsStateWithLifecycle()
    val openUploads by c.openUploads.collectAsStateWithLifecycle()

    // Queued uploads follow the account that is signed in now.
    LaunchedEffect(me.id) { c.uploads.signedIn(me.id) }
    // Ads know which screen is shown; leaving the signed-in part counts as a screen without ads.
    val explore = destination?.let { it.hasRoute(ExploreRoute::class) || it.hasRoute(ChannelRoute::class) } ?: false
    LaunchedEffect(explore, me.premiumActive) { c.ads.screen(explore, me.premiumActive) }
    DisposableEffect(c) { SignedInNavOnDispose(c, signedIn) }
    LaunchedEffect(link, destination != null) {
        val target = link ?: return@LaunchedEffect
        if (destination == null) return@LaunchedEffect
        c.internalLink.value = null
        when (val l = SafeLinks.parse(target)) {
            is InternalLink.Video -> nav.navigate(VideoRoute(l.code))
            InternalLink.Payouts -> nav.navigate(ManageRoute("payouts"))
            InternalLink.Dmca -> nav.navigate(ManageRoute("dmca"))
            InternalLink.Notifications -> nav.navigate(ManageRoute("notifications"))
            null -> Unit
        }
    }
    LaunchedEffect(openUploads, destination != null) {
        if (!openUploads || destination == null) return@LaunchedEffect
        c.openUploads.value = false
        nav.section(UploadRoute)
    }

    val openVideo = { code: String -> nav.navigate(VideoRoute(code)) }
    val manage = { page: String -> if (page == "reports") nav.navigate(ReportsRoute) else nav.navigate(ManageRoute(page)) }
    val updateMe = remember(c) { SignedInNavUpdateMe(c.session) }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        NavHost(nav, startDestination = HomeRoute, modifier = Modifier.weight(1f)) {
            composable<HomeRoute> {
                val homeNav = HomeNav(openVideo, { nav.section(LibraryRoute()) }, { nav.section(UploadRoute) }, manage, { nav.section(AccountRoute) }, { nav.navigate(FoldersRoute) })
                HomeScreen(c, me, homeNav, updateMe)
            }
            composable<LibraryRoute> { e ->
                val folder = e.toRoute<LibraryRoute>().folder
                val folders by c.library.folders.collectAsStateWithLifecycle()
                LibraryScreen(viewModel(key = "library:$folder") { LibraryViewModel(c.library, folder) }, folders, openVideo) { nav.navigate(FoldersRoute) }
            }
            composable<FoldersRoute> {
                FoldersScreen(viewModel { FoldersViewModel(c.library) }, back = { nav.popBackStack() }) { id -> nav.navigate(LibraryRoute(id)) }
            }
            composable<UploadRoute> { UploadScreen(c, me.id, config, openVideo) }
            composable<ExploreRoute> {
                ExploreScreen(viewModel { ExploreViewModel(c.api, sessionId, null) }, { nav.navigate(ChannelRoute(it)) }, { nav.navigate(WatchRoute(it)) }, null, c.ads)
            }
            composable<ChannelRoute> { e ->
                val name = e.toRoute<ChannelRoute>().username
                ExploreScreen(viewModel(key = "channel:$name") { ExploreViewModel(c.api, sessionId, name) }, {}, { nav.navigate(WatchRoute(it)) }, { nav.popBackStack() }, c.ads)
            }
            composable<ReportsRoute> { ReportsScreen(c.api, sessionId, back = { nav.popBackStack() }, openVideo = openVideo) }
            composable<AccountRoute> {
                AccountScreen(c, me, AccountNav({ nav.navigate(DevicesRoute) }, { nav.navigate(FoldersRoute) }, manage) { scope.launch { logout() } })
            }
            composable<VideoRoute> { e ->
                val code = e.toRoute<VideoRoute>().code
                val folders by c.library.folders.collectAsStateWithLifecycle()
                VideoScreen(viewModel(key = "video:$code") { VideoViewModel(c.library, code) }, folders, back = { nav.popBackStack() })
            }
            composable<WatchRoute> { e ->
                val code = e.toRoute<WatchRoute>().code
                WatchScreen(viewModel(key = "watch:$code") { WatchViewModel(c.api, sessionId, code) }, { nav.popBackStack() }, { nav.navigate(WatchRoute(it)) }, { nav.navigate(ChannelRoute(it)) })
            }
            composable<ManageRoute> { e ->
                val page = e.toRoute<ManageRoute>().page
                val vm = viewModel(key = "manage:$page") { ManageViewModel(c.api, c.tokens, c.session, c.payoutIntents) }
                ManageScreen(page, vm, config, me, back = { nav.popBackStack() }, openLink = { c.internalLink.value = it })
            }
            composable<DevicesRoute> { DevicesScreen(viewModel { DevicesViewModel(c.account) }, back = { nav.popBackStack() }) }
        }
        NavigationBar(containerColor = Layar.bg) {
            TABS.forEach { tab ->
                val selected = destination?.let(tab.matches) ?: false
                NavigationBarItem(
                    selected = selected,
                    onClick = {
                        if (!selected) {
                            nav.section(tab.route)
                            context.adActivity()?.let(c.ads::sectionTransition)
                        }
                    },
                    icon = { LIcon(tab.icon, size = 22.dp) },
                    label = { Text(stringResource(tab.label)) },
                    colors = NavigationBarItemDefaults.colors(indicatorColor = Layar.glassStrong),
                )
            }
        }
    }
}

/** Opens a bottom-bar section, keeping one copy of each section on the back stack. */
private fun NavHostController.section(route: Any) = navigate(route) {
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}
