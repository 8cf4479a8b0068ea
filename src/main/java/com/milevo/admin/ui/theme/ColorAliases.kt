package com.milevo.admin.ui.theme

import androidx.compose.ui.graphics.Color

// 小写别名：部分页面按小写名导入颜色，值与 Color.kt 中的同名颜色一致。
val paper = Paper
val deep = Deep
val teal = Teal
val ink = Ink
val secondary = Secondary
val line = Line
val mint = Mint
val amber = Amber
val amberBg = AmberBg
val danger = Danger
val dangerBg = DangerBg
val soft = Soft
val tealOnMint = TealOnMint
val onDeepLabel = OnDeepLabel
val onDeepStrong = OnDeepStrong
val onDeepMuted = OnDeepMuted
val onDeepTrack = OnDeepTrack
val onDeepProgress = OnDeepProgress
val arrayHealthy = ArrayHealthy
val arrayCooling = ArrayCooling
val arrayPaused = ArrayPaused
val arrayDisabled = ArrayDisabled
val routeLayerL1 = RouteLayerL1
val routeLayerL2 = RouteLayerL2
val routeLayerL3 = RouteLayerL3
val routeLayerL4 = RouteLayerL4

val InkSoft = Color(0xFF375155)    // 较柔和的正文，介于 Ink 与 Secondary 之间
