/*
 * Pairs a Snackbar host with one message, so calling the object shows that message and suspends
 * until it is dismissed.
 */
package com.milevo.admin.ui

import androidx.compose.material3.SnackbarHostState

// Shows a transient Snackbar.
internal class ShowMessageSnackbar(val snackbarHostState: SnackbarHostState, val message: String) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message)
    }
}
