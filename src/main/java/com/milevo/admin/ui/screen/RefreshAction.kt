package com.milevo.admin.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Teal

// رابط التحديث في الشريط العلوي: يُعطَّل أثناء التحميل، والنقر يزيد رمز
// إعادة التحميل.
@Composable
internal fun RowScope.RefreshAction(
  loading: MutableState<Boolean>,
  reloadToken: MutableState<Int>,
) {
  val refreshLabel = stringResource(R.string.cat_refresh)
  // Incrementing instead of setting a flag gives each click a new token value, so every click is a
  // distinct change. Clicks are ignored while loading, and Secondary colour marks that state.
  Text(
    text = refreshLabel,
    modifier =
      Modifier.clickable(enabled = !loading.value) { reloadToken.value += 1 }.padding(6.dp),
    color = if (loading.value) Secondary else Teal,
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
  )
}
