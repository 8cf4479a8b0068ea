package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Click handler that forwards its captured screen state to the confirm action, with a callback for leaving the screen.
class PersonDetailScreenKtExternalSyntheticLambda14(
    val state: MutableState<*>,
    val scope: CoroutineScope,
    val context: Context,
    val function: Function0<*>,
    val ops: PersonOps,
    val uid: Long,
    val state1: MutableState<*>,
    val function1: Function1<*, *>,
    val state2: MutableState<*>,
    val function2: Function1<*, *>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
) : () -> Any? {
    /**
     * Arguments must stay in confirmPersonOperationAndClose's parameter order: the many
     * MutableState values are told apart only by position, and uid is fixed at capture.
     */
    override fun invoke(): Any? =
        confirmPersonOperationAndClose(state, scope, context, function, ops, uid, state1, function1, state2, function2, state3, state4, state5)
}
