/*
 * Shows the packages and vouchers screen with a remembered back action and the caller's message
 * callback.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.PackagesVouchersScreen

/**
 * Only the back lambda is remembered; showMessage is passed through unchanged.
 */
@Composable internal fun AnimatedContentScope.PackagesVouchersRoute(session: AppSession, navController: NavHostController, showMessage: (String) -> Unit) { PackagesVouchersScreen(session, remember(navController) { { navController.popBackStack() } }, showMessage) }
