package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Refresh handler that reloads the person with its captured screen state.
class PersonDetailScreenKtExternalSyntheticLambda35(
    val scope: CoroutineScope,
    val refreshingState: MutableState<*>,
    val loadUsers: Function1<*, *>,
    val userState: MutableState<*>,
    val loadErrorState: MutableState<*>,
    val loadedState: MutableState<*>,
    val uid: Long,
) : () -> Any? {
    /**
     * Arguments follow the same order personDetailLoadUsers takes, ending with uid, which stays
     * fixed once this handler is created.
     */
    override fun invoke(): Any? =
        refreshPerson(scope, refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
}
