package com.milevo.admin.ui.screen

import com.milevo.admin.R

/** 精度等级，附显示用的字符串资源。 */
private enum class Level(@androidx.annotation.StringRes val labelRes: Int) {
  /**
   * Each level carries one label resource, and declaration order fixes its ordinal.
   */
  Measured(R.string.log_d_st_1),
  Config(R.string.log_d_st_2),
  NotLogged(R.string.log_d_st_3),
  NeverExposed(R.string.log_d_st_4),
  Gap(R.string.log_d_st_5),
}
