/*
 * Configuration actions, each flagged by whether it changes server-side state.
 */
package com.milevo.admin.ui.screen

enum class ConfigAction(val mutatesServer: Boolean) {
    CopyPanelAddress(false),
}
