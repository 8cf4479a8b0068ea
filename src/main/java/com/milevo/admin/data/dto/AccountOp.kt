package com.milevo.admin.data.dto

/** 单账号动作；pathSegment 为该动作对应的路径段。 */
enum class AccountOp(val pathSegment: String) { REVIVE("revive"), DISABLE("disable"), PAUSE("pause"), RESUME("resume"), CHECKIN("checkin"), BALANCE("balance"), REMOVE("remove") }
