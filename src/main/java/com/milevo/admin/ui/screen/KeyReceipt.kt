package com.milevo.admin.ui.screen

/** 一次性 key 回执：明文 key 及其所属账号。 */
data class KeyReceipt(
  val subjectName: String,
  val plaintextKey: String,
  val isReset: Boolean = false,
  /** 目标账号的 uid。 */
  val subjectUid: Long = 0L
)
