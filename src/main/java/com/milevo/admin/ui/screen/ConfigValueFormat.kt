package com.milevo.admin.ui.screen

/** 值的呈现方式：Text / Flag / Port。 */
enum class ConfigValueFormat { Text, Flag, Port }
