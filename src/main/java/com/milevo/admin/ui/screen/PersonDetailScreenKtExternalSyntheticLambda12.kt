package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Click handler that forwards its captured screen state to the confirm action.
class PersonDetailScreenKtExternalSyntheticLambda12(
    val state: MutableState<*>,
    val scope: CoroutineScope,
    val context: Context,
    val ops: PersonOps,
    val uid: Long,
    val state1: MutableState<*>,
    val function: Function1<*, *>,
    val state2: MutableState<*>,
    val function1: Function1<*, *>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
) : () -> Any? {
    /**
     * Arguments go in captured order and must match confirmPersonOperation's parameters, since
     * most share the MutableState type; uid stays fixed once captured.
     */
    override fun invoke(): Any? =
        confirmPersonOperation(state, scope, context, ops, uid, state1, function, state2, function1, state3, state4, state5)
}
