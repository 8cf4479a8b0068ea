/*
 * Fetches the update manifest and downloads the package from two fixed panel paths, without a key,
 * on the IO dispatcher. Both calls open connections through open, which reuses PanelApi.buildUrl
 * and sets the timeouts. Both map non-2xx replies to ServerError through the error envelope, and
 * IOException to NetworkError. The download writes to the file while hashing, then checks the byte
 * count and the SHA-256 against the manifest. It deletes the file when either check fails or the
 * transfer fails.
 */
package com.milevo.admin.data.update

import com.milevo.admin.data.PanelApi
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PanelErrorEnvelope
import com.milevo.admin.data.panelJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** 应用更新客户端：manifest 与安装包两个端点都不带密钥。 */
class UpdateClient(private val timeoutMs: Int = 15_000) {

    /** 拉 manifest；不满足 [toManifestOrNull] 的不变量时为 [PanelError.BadResponse]。 */
    suspend fun fetchManifest(baseUrl: String): PanelResult<UpdateManifest> = withContext(Dispatchers.IO) {
        try {
            val conn = open(baseUrl, MANIFEST_PATH)
            try {
                val code = conn.responseCode
                // return@withContext leaves the whole block, and the finally below still
                // disconnects.
                if (code !in 200..299) return@withContext serverError(conn, code)
                val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // Malformed JSON becomes null instead of an exception, so it ends as BadResponse
                // just like a manifest that fails toManifestOrNull.
                val dto = runCatching { panelJson.decodeFromString(UpdateManifestDto.serializer(), text) }.getOrNull()
                dto?.toManifestOrNull()?.let { PanelResult.Ok(it) }
                    ?: PanelResult.Err(PanelError.BadResponse("manifest 无效"))
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            PanelResult.Err(PanelError.NetworkError(e.message))
        }
    }

    /** 下载安装包到 [target]，边下边报进度；大小或 SHA-256 与 [manifest] 不符时删文件并失败。 */
    suspend fun downloadApk(
        baseUrl: String,
        manifest: UpdateManifest,
        target: File,
        onProgress: (bytes: Long, total: Long?) -> Unit,
    ): PanelResult<File> = withContext(Dispatchers.IO) {
        try {
            val conn = open(baseUrl, APK_PATH)
            try {
                val code = conn.responseCode
                if (code !in 200..299) return@withContext serverError(conn, code)
                // An unknown length is reported as -1, so zero or less falls back to the manifest
                // size for progress.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: manifest.size
                val digest = MessageDigest.getInstance("SHA-256")
                var bytes = 0L
                conn.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            // Checks for coroutine cancellation before each chunk, so a cancelled
                            // download stops between reads.
                            ensureActive()
                            val n = input.read(buffer)
                            // read returns -1 at the end of the stream, which ends the loop.
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            bytes += n
                            // Called on the IO thread once per chunk, with the running byte count.
                            onProgress(bytes, total)
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, for example 0x0A gives "0a", so
                // manifest.sha256 must be lowercase hex to match.
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                when {
                    // The size is checked before the hash, so a short file is reported as a size
                    // mismatch.
                    bytes != manifest.size -> refuse(target, "安装包大小不符")
                    sha256 != manifest.sha256 -> refuse(target, "安装包 SHA-256 不符")
                    else -> PanelResult.Ok(target)
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            // Also runs when the failure happens before the file is written, in which case delete
            // simply finds nothing.
            target.delete()
            PanelResult.Err(PanelError.NetworkError(e.message))
        }
    }

    private fun open(baseUrl: String, path: String): HttpURLConnection =
        (URL(PanelApi.buildUrl(baseUrl, path)).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
        }

    private fun serverError(conn: HttpURLConnection, code: Int): PanelResult<Nothing> {
        // A null errorStream gives empty text, which fails to decode and leaves the message null.
        val text = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        val message = runCatching { panelJson.decodeFromString(PanelErrorEnvelope.serializer(), text).error }.getOrNull()
        return PanelResult.Err(PanelError.ServerError(code, message))
    }

    private fun refuse(target: File, detail: String): PanelResult<Nothing> {
        target.delete()
        return PanelResult.Err(PanelError.BadResponse(detail))
    }

    /**
     * The paths begin with a slash, which buildUrl strips when joining them to the base URL.
     */
    private companion object {
        const val MANIFEST_PATH = "/panel/api/app/manifest"
        const val APK_PATH = "/panel/api/app/apk"
        const val BUFFER_SIZE = 8 * 1024
    }
}
