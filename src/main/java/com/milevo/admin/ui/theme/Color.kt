package com.milevo.admin.ui.theme

import androidx.compose.ui.graphics.Color

val Paper = Color(0xFFEFF3F2)     // 页面底
val Deep = Color(0xFF153F43)       // 深色锚点
val Teal = Color(0xFF087F76)       // 主色
val Ink = Color(0xFF183338)        // 标题正文
val Secondary = Color(0xFF566F73)  // 次级文字
val Line = Color(0xFFDCE5E3)       // 描边
val Mint = Color(0xFFD9F1E9)       // 选中/变体底
val Amber = Color(0xFF85601C)      // 琥珀
val AmberBg = Color(0xFFF9ECD6)    //   琥珀底
val Danger = Color(0xFF9E443F)     // 高风险/错误
val DangerBg = Color(0xFFFAE9E5)   //   错误底
val Soft = Color(0xFFF6F9F8)       // 柔和底
/**
 * Slightly darker than Teal, for text that sits on Mint.
 */
val TealOnMint = Color(0xFF0A6F68)  // Mint 底上的文字
// 深色底上的层级
val OnDeepLabel = Color(0xFFA7D7D0)    // deep 上的字段标签/次级文字
val OnDeepStrong = Color(0xFFBAD9D5)   // deep 上的标题/主文字
val OnDeepMuted = Color(0xFFBFDEDA)    // deep 上的弱化文字
val OnDeepLine = Color(0xFF416568)     // deep 上的分隔线
val OnDeepTrack = Color(0xFF42676A)    // deep 上的进度轨道
val OnDeepProgress = Color(0xFF86DBCF) // deep 上的进度前景
val PillDarkBg = Color(0xFF28565A)     // 深色 pill 底
val PillDarkFg = Color(0xFFBDE9DF)     // 深色 pill 文字
val ProvConfigBg = Color(0xFFE8EEF4)   // 配置类别底
val ProvConfigFg = Color(0xFF3F5A72)   // 配置类别字
val BrandOnDark = Color(0xFF84DDD0)    // 深色底上的品牌字
/**
 * An alias, not a separate value: changing Teal also changes this brand colour.
 */
val BrandOnLight = Teal                // 浅色底上的品牌字
// 各状态配色
val ArrayHealthy = Color(0xFF8BDED1)  // 健康
val ArrayCooling = Color(0xFFE9C287)  // 冷却中
val ArrayPaused = Color(0xFFA6BABD)   // 暂停
val ArrayDisabled = Color(0xFFD89182) // 已停用
/**
 * Same value as Teal but its own literal, so editing Teal leaves L1 as it is. L1 to L4 get lighter
 * step by step.
 */
val RouteLayerL1 = Color(0xFF087F76)
val RouteLayerL2 = Color(0xFF3E9A91)
val RouteLayerL3 = Color(0xFF74B5AD)
val RouteLayerL4 = Color(0xFFA9CFCA)
