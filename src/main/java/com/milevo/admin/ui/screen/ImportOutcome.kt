/*
 * Names the two results an import can report: Added or Refreshed.
 */
package com.milevo.admin.ui.screen

enum class ImportOutcome {
    Added,
    Refreshed,
}
