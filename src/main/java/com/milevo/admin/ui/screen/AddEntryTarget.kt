package com.milevo.admin.ui.screen

/**
 * Where the pressed Add Account card navigates.
 *
 * Cards without a target are not clickable.
 */
enum class AddEntryTarget { AuthProgress, ImportForm }
