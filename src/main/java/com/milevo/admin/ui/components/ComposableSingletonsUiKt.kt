package com.milevo.admin.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Shared empty row content used by the UI kit components. */
internal object ComposableSingletonsUiKitKt {
  /**
   * A single shared instance, so callers that need empty row content reuse it instead of creating
   * a new lambda.
   */
  internal val lambda_1: @Composable (RowScope.() -> Unit) = { }
}
