/*
 * Builds the navigation paths of parameterized routes. String arguments pass through Uri.encode,
 * so a slash or space cannot split the path; for example, uid "a/b" gives "account/a%2Fb". Long
 * uids and the key-receipt flow segment are inserted unencoded.
 */
package com.milevo.admin.ui

import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** 底栏一个 Tab：文案与图标。 */
internal data class TabItem(@StringRes val labelRes: Int, val icon: ImageVector)

/** 带参数路由的路径构造，与 AsterAdminApp 里 composable(...) 的模式一一对应。 */
internal object Routes {
    fun accountDetail(uid: String): String = "account/${Uri.encode(uid)}"
    fun accountLogs(uid: String): String = "account-logs/${Uri.encode(uid)}"
    fun authProgress(channelKey: String): String = "auth-progress/${Uri.encode(channelKey)}"
    fun importAccount(channelKey: String): String = "account-import/${Uri.encode(channelKey)}"
    fun modelDetail(modelId: String): String = "model-detail/${Uri.encode(modelId)}"
    fun modelAllowlist(uid: Long): String = "person-models/$uid"
    fun keyReceipt(flow: String, uid: Long): String = "key-receipt/$flow/$uid"
}
