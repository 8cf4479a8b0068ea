package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PackagesResponse
import com.milevo.admin.data.dto.SchoolVouchersResponse
import com.milevo.admin.ui.AppSession

// يطلب الباكتجات ثم الأكواد من اللوحة ويحفظ النتيجة أو الخطأ لكل منهما،
// ويُنزل علامة التحميل في كل الأحوال حتى عند رمي استثناء.
internal suspend fun loadPackagesAndVouchers(
  session: AppSession,
  loading: MutableState<Boolean>,
  packages: MutableState<PackagesResponse?>,
  packagesError: MutableState<PanelError?>,
  vouchers: MutableState<SchoolVouchersResponse?>,
  vouchersError: MutableState<PanelError?>,
) {
  loading.value = true
  try {
    // An error here does not stop the vouchers request; only a thrown exception skips it. On error
    // the previous packages value is kept, not cleared.
    when (val result = session.packages()) {
      is PanelResult.Ok -> {
        packages.value = result.value
        packagesError.value = null
      }
      is PanelResult.Err -> packagesError.value = result.error
    }
    when (val result = session.schoolVouchers()) {
      is PanelResult.Ok -> {
        vouchers.value = result.value
        vouchersError.value = null
      }
      is PanelResult.Err -> vouchersError.value = result.error
    }
  } finally {
    // Runs even when a request throws, so the refresh link is not left disabled.
    loading.value = false
  }
}
