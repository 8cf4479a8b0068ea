/*
 * Wires the person-detail navigation destination to the session and nav controller. It reads the
 * uid from the back stack entry's arguments and wraps each session call in a remembered suspend
 * lambda. It groups the mutating calls into PersonOps and hands them, with navigation callbacks,
 * to PersonDetailScreen, which decides when to call them.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserOpResponse
import com.milevo.admin.data.dto.PortalUserResetResponse
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.ui.screen.KeyReceipt
import com.milevo.admin.ui.screen.PersonDetailScreen
import com.milevo.admin.ui.screen.PersonOps

@Composable
internal fun AnimatedContentScope.PersonDetailRoute(
  session: AppSession,
  navController: NavHostController,
  openKeyReceipt: (KeyReceipt) -> Unit,
  showMessage: (String) -> Unit,
) {
    // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    // Each operation is remembered against the session, so recompositions reuse the same lambda
    // instances and a new set is built only when the session changes.
    // The detail has no request of its own: the whole list is loaded and the screen picks the uid.
    val loadDetail: suspend () -> PanelResult<List<PortalUserView>> =
      remember(session) { { session.listPortalUsers() } }
    // Every mutating op takes the portal user's id as its first argument and returns the session's
    // PanelResult unchanged.
    val resetKey: suspend (Long) -> PanelResult<PortalUserResetResponse> =
      remember(session) { { id -> session.resetPortalKey(id) } }
    val setDisabled: suspend (Long, Boolean) -> PanelResult<PortalUserOpResponse> =
      remember(session) { { id, disabled -> session.setPortalDisabled(id, disabled) } }
    val renameUser: suspend (Long, String) -> PanelResult<PortalUserOpResponse> =
      remember(session) { { id, name -> session.renamePortalUser(id, name) } }
    val updateBudget: suspend (Long, Double) -> PanelResult<PortalUserOpResponse> =
      remember(session) {
        { id, monthlyCap -> session.updatePortalBudget(id, monthlyCap) }
      }
    val updateLimits: suspend (Long, Int, Int) -> PanelResult<PortalUserOpResponse> =
      remember(session) {
        { id, rpmLimit, maxConcurrent ->
          session.updatePortalLimits(id, rpmLimit, maxConcurrent)
        }
      }
    val deleteUser: suspend (Long) -> PanelResult<PortalUserOpResponse> =
      remember(session) { { id -> session.deletePortalUser(id) } }
    // PersonOps is built anew on every recomposition, but its fields are the remembered lambdas,
    // so the functions it holds stay the same until the session changes.
    val ops =
      PersonOps(
        resetKey = resetKey,
        setDisabled = setDisabled,
        rename = renameUser,
        updateBudget = updateBudget,
        updateLimits = updateLimits,
        delete = deleteUser,
      )
    // A missing arguments bundle yields 0L here, and Bundle.getLong also returns 0L when the uid
    // key is absent, so uid is 0 in both cases.
    val uid = entry.arguments?.getLong("uid") ?: 0L
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // The lambda takes the uid as a parameter rather than capturing the route's uid, so it depends
    // only on navController.
    val onOpenAllowlist =
      remember(navController) {
        { userUid: Long -> navController.navigate(Routes.modelAllowlist(userUid)) }
      }
    // openKeyReceipt and showMessage come straight from the caller without remember, so whether
    // they keep the same identity across recompositions is up to the caller.
    PersonDetailScreen(
      session = session,
      loadDetail = loadDetail,
      ops = ops,
      uid = uid,
      onBack = onBack,
      onOpenAllowlist = onOpenAllowlist,
      onViewKeyReceipt = openKeyReceipt,
      showMessage = showMessage,
    )
}
