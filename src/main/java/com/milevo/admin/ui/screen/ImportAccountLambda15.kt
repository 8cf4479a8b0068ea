package com.milevo.admin.ui.screen

import com.milevo.admin.data.authflow.ImportFormKind
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that holds the import form's state and passes it unchanged to
 * submitImportAccount each time it is invoked.
 */
class ImportAccountLambda15(
    private val kind: ImportFormKind,
    private val flag: Boolean,
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val textState: androidx.compose.runtime.MutableState<String>,
    private val baseState: androidx.compose.runtime.MutableState<String>,
    private val keyState: androidx.compose.runtime.MutableState<String>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val resultState: androidx.compose.runtime.MutableState<ImportAccountState?>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Keep the argument order matching the parameters, because three holders share the type
        // MutableState<String> and a swap still compiles.
        com.milevo.admin.ui.screen.submitImportAccount(
            kind,
            flag,
            scope,
            session,
            textState,
            baseState,
            keyState,
            errorState,
            busyState,
            resultState,
            messageState,
        )
    }
}
