package com.milevo.admin.data.dto

// 运行日志容量（条）
const val RUN_LOG_CAPACITY = 500
