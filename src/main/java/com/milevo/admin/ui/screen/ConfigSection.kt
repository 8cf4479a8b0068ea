package com.milevo.admin.ui.screen

/** 配置行分组。 */
enum class ConfigSection { ServiceInfo, PortalAndSchedule }
