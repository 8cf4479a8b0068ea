/*
 * Chooses the top-level screen from the session phase and, once connected, hosts a Scaffold with a
 * four-tab bottom bar over a NavHost of root and drill-down routes. MainFrame reads the current
 * route pattern from the back stack, and that one value decides whether the bar is shown, which
 * tab is highlighted (through tabIndexOf) and which bottom padding the content gets. Tab taps go
 * through switchTab, which either pops back to a tab root or navigates while saving and restoring
 * each tab's stack. Key receipts reach their route through a state holder in MainFrame rather than
 * through route arguments, and one shared callback lets routes show snackbar messages.
 */
package com.milevo.admin.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.milevo.admin.R
import com.milevo.admin.ui.components.bottomSafePaddingFallback
import com.milevo.admin.ui.components.rememberBottomSafePadding
import com.milevo.admin.ui.components.rememberNavigationBarInset
import com.milevo.admin.ui.screen.ConnectionScreen
import com.milevo.admin.ui.screen.KeyReceipt
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.line
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal
import kotlinx.coroutines.launch

/**
 * Order matters: the bottom bar passes a tab's position, and that position is used as an index
 * into this list, so it must line up with TAB_ITEMS entry for entry (overview 0, accounts 1,
 * people 2, more 3).
 */
private val TAB_ROUTES = listOf("overview", "accounts", "people", "more")

/**
 * Label and icon per tab, in the same order as TAB_ROUTES; the bar draws one cell per entry.
 */
private val TAB_ITEMS = listOf(
    TabItem(R.string.nav_overview, Icons.Filled.Home),
    TabItem(R.string.nav_accounts, Icons.AutoMirrored.Filled.List),
    TabItem(R.string.nav_people, Icons.Filled.Person),
    TabItem(R.string.nav_more, Icons.Filled.MoreVert),
)

@Composable
fun AsterAdminApp(session: AppSession) {
    // Supplies NoIndication as the default click indication for every screen below, including the
    // clickable bottom-bar cells.
    CompositionLocalProvider(LocalIndication provides NoIndication) {
        when (session.phase) {
            // 启动期显示最小等待页。
            SessionPhase.Bootstrapping -> BootstrappingScreen()
            SessionPhase.Disconnected -> ConnectionScreen(session)
            // MainFrame is passed as the content lambda of BiometricLockHost, so the navigation
            // frame is composed inside that host.
            SessionPhase.Connected -> BiometricLockHost(session) {
                MainFrame(session)
            }
        }
    }
}

/** 会话启动期间的等待页，纯静态文案。 */
@Composable
private fun BootstrappingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(paper),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = teal)
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.session_bootstrapping),
                color = secondary,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun MainFrame(session: AppSession) {
    val navController = rememberNavController()
    // The route is the declared pattern, such as "account/{uid}", not the filled-in path, which is
    // why tabIndexOf matches on patterns; it is null until the back stack has an entry.
    val entry = navController.currentBackStackEntryAsState().value
    val route = entry?.destination?.route
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed on the coroutine scope so routes get the same lambda across recompositions; each call
    // launches a coroutine that builds ShowMessageSnackbar for the host state and message and
    // invokes the function it returns.
    val showMessage = remember<(String) -> Unit>(scope) {
        { message ->
            scope.launch { ShowMessageSnackbar(snackbarHostState, message)() }
        }
    }
    // 密钥回执不进 NavHost 参数，由本处状态保管。
    val keyReceiver = remember { mutableStateOf<KeyReceipt?>(null) }
    // The receipt is stored before navigating so the receipt screen can read it from keyReceiver;
    // isReset picks the flow segment, e.g. isReset=true with subjectUid=42 gives
    // Routes.keyReceipt("reset", 42).
    val openKeyReceipt = remember<(KeyReceipt) -> Unit>(navController) {
        { receipt ->
            keyReceiver.value = receipt
            val flow = if (receipt.isReset) "reset" else "create"
            navController.navigate(Routes.keyReceipt(flow, receipt.subjectUid))
        }
    }
    // 回执离开：toAuth 且 uid 有效时返回上一页，否则回到人员列表。
    val leaveKeyReceipt = remember<(Boolean, Long) -> Unit>(navController) {
        { toAuth, uid ->
            keyReceiver.value = null
            // The stored receipt is cleared before popping. When "people" is not on the back
            // stack, popBackStack returns false and nothing is popped.
            if (toAuth && uid > 0L) {
                navController.popBackStack()
            } else {
                navController.popBackStack("people", inclusive = false)
            }
        }
    }
    // 仅四个根页面显示底部导航；其余路由均视为下钻页面。
    val showBottomBar = route == null || route in TAB_ROUTES
    // Computed on every composition so it is ready when the current route is a drill-down page
    // without a bottom bar.
    val fallbackBottomSafePadding = rememberBottomSafePadding()

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The highlighted tab comes from the route's family, so a detail page such as
                // "person/{uid}" still highlights People.
                AsterBottomBar(
                    selectedIndex = tabIndexOf(route),
                    onTabSelected = { index -> switchTab(navController, TAB_ROUTES[index]) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = paper,
    ) { innerPadding ->
        // 根页面的底栏接管系统 inset 避让；二级页没有底栏，需要继续用安全区保护可点击区域。
        val contentModifier = if (showBottomBar) {
            // Scaffold's inner bottom padding already includes the bar's height, so content ends
            // above the bar.
            Modifier.padding(bottom = innerPadding.calculateBottomPadding())
        } else {
            Modifier.padding(bottom = fallbackBottomSafePadding)
        }
        // "overview" is the graph's start destination; switchTab pops up to it through
        // graph.startDestinationId.
        NavHost(
            navController = navController,
            startDestination = "overview",
            modifier = contentModifier,
            enterTransition = { EnterTransition.None }, // 页面切换不做动画
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            composable("overview") { OverviewRoute(session, navController, showMessage) }
            composable("generic-route") { GenericRouteStatsRoute(session, navController) }
            composable("accounts") { AccountsRoute(session, navController, showMessage) }
            composable("add-account") { AddAccountRoute(session, navController, showMessage) }
            // channelKey is read as a string. The uid arguments of the account routes below are
            // strings, while those of the person routes are longs.
            composable(
                "auth-progress/{channelKey}",
                arguments = listOf(navArgument("channelKey") { type = NavType.StringType }),
            ) { AuthProgressRoute(session, navController, showMessage) }
            composable(
                "account-import/{channelKey}",
                arguments = listOf(navArgument("channelKey") { type = NavType.StringType }),
            ) { AccountImportRoute(session, navController) }
            composable(
                "account/{uid}",
                arguments = listOf(navArgument("uid") { type = NavType.StringType }),
            ) { AccountDetailRoute(session, navController, showMessage) }
            composable(
                "account-logs/{uid}",
                arguments = listOf(navArgument("uid") { type = NavType.StringType }),
            ) { AccountLogRoute(session, navController) }
            composable("people") { PeopleRoute(session, navController) }
            composable(
                "person/{uid}",
                arguments = listOf(navArgument("uid") { type = NavType.LongType }),
            ) { PersonDetailRoute(session, navController, openKeyReceipt, showMessage) }
            composable("create-person") {
                CreatePersonRoute(session, navController, openKeyReceipt, showMessage)
            }
            composable(
                "person-models/{uid}",
                arguments = listOf(navArgument("uid") { type = NavType.LongType }),
            ) { PersonModelRoute(session, navController, showMessage) }
            // Only flow and uid travel in the route; the receipt object itself comes from
            // keyReceiver.
            composable(
                "key-receipt/{flow}/{uid}",
                arguments = listOf(
                    navArgument("flow") { type = NavType.StringType },
                    navArgument("uid") { type = NavType.LongType },
                ),
            ) {
                // The receipt screen gets no session or navController; it leaves only through
                // leaveKeyReceipt, which pops the stack and clears the receipt.
                KeyReceiptRoute(
                    onLeave = leaveKeyReceipt,
                    receiver = keyReceiver,
                    showMessage = showMessage,
                )
            }
            composable("more") { MoreRoute(session, navController) }
            composable("app-update") { AppUpdateRoute(session, navController) }
            composable("read-only-config") { ReadOnlyConfigRoute(session, navController, showMessage) }
            composable("task-center") { TaskCenterRoute(session, navController) }
            composable("packages-vouchers") { PackagesVouchersRoute(session, navController, showMessage) }
            composable("batch-confirm") { BatchConfirmRoute(session, navController) }
            composable("run-log") { RunLogRoute(session, navController, showMessage) }
            composable("model-catalog") { ModelCatalogRoute(session, navController, showMessage) }
            composable(
                "model-detail/{modelId}",
                arguments = listOf(navArgument("modelId") { type = NavType.StringType }),
            ) { ModelDetailRoute(session, navController, showMessage) }
        }
    }
}

/**
 * 详情类路由隶属其来源 Tab；根页面按名称即所属 Tab，未知路由兜底首个 Tab。
 */
private fun tabIndexOf(route: String?): Int = when (route) {
    "packages-vouchers", "model-detail/{modelId}", "batch-confirm", "app-update", "task-center",
    "read-only-config", "run-log", "model-catalog" -> TAB_ROUTES.indexOf("more")
    "account/{uid}" -> TAB_ROUTES.indexOf("accounts")
    "account-logs/{uid}" -> TAB_ROUTES.indexOf("accounts")
    "auth-progress/{channelKey}", "account-import/{channelKey}", "add-account" -> TAB_ROUTES.indexOf("accounts")
    "person/{uid}", "create-person", "key-receipt/{flow}/{uid}",
    "person-models/{uid}" -> TAB_ROUTES.indexOf("people")
    else -> TAB_ROUTES.indexOf(route).coerceAtLeast(0)
}

/**
 * 底栏 Tab 切换：弹回图谱起点，并保存与恢复各 Tab 的状态。
 */
private fun switchTab(navController: NavHostController, targetRoute: String) {
    // tabIndexOf maps a null or unknown current route to index 0, so it is treated as part of the
    // overview tab.
    val current = navController.currentBackStackEntry?.destination?.route
    // Example: current "account/{uid}" and target "accounts" both give 1, so they are the same
    // family; current "overview" gives 0 against 1 and takes the else branch.
    val sameTabFamily = tabIndexOf(current) == TAB_ROUTES.indexOf(targetRoute)
    if (sameTabFamily) {
        // Tapping the tab whose root is already showing does nothing.
        if (current == targetRoute) return
        // 子页面点击所属 Tab 时先弹回 Tab 根；若 Tab 根不在当前栈内再按正常切换进入。
        if (!navController.popBackStack(targetRoute, inclusive = false)) {
            navController.navigate(targetRoute) {
                // Popping to the start destination with saveState keeps the stack of the tab being
                // left; restoreState brings back the target tab's saved stack, and launchSingleTop
                // avoids a second copy of the root.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    } else {
        // Same navigation options as the fallback above, used when switching to a different tab
        // family.
        navController.navigate(targetRoute) {
            popUpTo(navController.graph.startDestinationId) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}

@Composable
private fun AsterBottomBar(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
) {
    val navigationInset = rememberNavigationBarInset()
    // When a navigation-bar inset exists, it is applied as Column padding and the row gets no
    // extra height; with a zero inset, bottomSafePaddingFallback is added to the row height
    // instead, so the bottom space is never counted twice.
    val bottomPadding = if (navigationInset > 0.dp) 0.dp else bottomSafePaddingFallback

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(bottom = navigationInset),
    ) {
        // A one-dp divider in the line color along the top edge of the bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        // Row height is 62 dp plus any fallback padding, e.g. 62 dp with a non-zero inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp + bottomPadding),
            verticalAlignment = Alignment.Top,
        ) {
            // The index from forEachIndexed is what onTabSelected receives, and MainFrame uses it
            // to look up TAB_ROUTES.
            TAB_ITEMS.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                val color = if (selected) ink else secondary
                // weight(1f) gives each tab an equal share of the width, and fillMaxSize makes the
                // whole cell, including the extra bottom height, the tap target; the content is
                // centered across that full height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { onTabSelected(index) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The icon has no content description; the text below it carries the tab's
                    // name.
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = color,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = stringResource(tab.labelRes),
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                }
            }
        }
    }
}
