package com.milevo.admin.ui.screen

/**
 * Visual tone of a login card.
 */
enum class AuthCardTone { Waiting, Success, Failed, Expired, Cancelled }
