package com.milevo.admin.data.dto

// 运行日志 channel 常量
object RunLogChannel {
  /**
   * Channel tags are plain strings, not an enum, so compare them by value.
   */
  const val CHAT = "chat"
  const val SYS = "sys"
  const val TASK = "task"
}
