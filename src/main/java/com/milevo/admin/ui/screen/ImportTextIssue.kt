/*
 * Names two problems import text can report: Required and NotJson.
 */
package com.milevo.admin.ui.screen

enum class ImportTextIssue { Required, NotJson, }
