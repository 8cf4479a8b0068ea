/*
 * Names each reason the person form can be blocked, as carried by PersonFormValidation.Blocked.
 */
package com.milevo.admin.ui.screen

internal enum class PersonFormIssue { NameRequired, BudgetInvalid, LimitsInvalid }
