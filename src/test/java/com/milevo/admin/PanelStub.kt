package com.milevo.admin

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource

/**
 * Runs the panel stand-in (`python3 stubs/panel_stub.py`) on a free loopback port for one test:
 * `@get:Rule val stub = PanelStub()`. Each test gets a fresh process, so state seeded from
 * [dataFile] starts clean. [get] / [post] read the stand-in's state after an app action.
 */
class PanelStub(dataFile: File = File("stubs/panel-data.json")) : ExternalResource() {
    private val data: File = dataFile.absoluteFile
    private val keys = Json.parseToJsonElement(data.readText()).jsonObject.getValue("keys").jsonObject

    /** The key header the app and the stand-in agree on. */
    val keyHeader = "Master-Key"
    val masterKey: String = keys.getValue("master").jsonPrimitive.content
    val readonlyKey: String = keys.getValue("readonly").jsonPrimitive.content

    val port: Int = ServerSocket(0).use { it.localPort }
    /** What the user types into the connection screen (`host:port`). */
    val baseAddress: String get() = "127.0.0.1:$port"
    val baseUrl: String get() = "http://$baseAddress"

    private var process: Process? = null

    override fun before() = start()

    override fun after() = stop()

    /** Starts the stand-in, seeded from [dataFile] (a test may restart it with other data). */
    fun start(dataFile: File = data) {
        check(process == null) { "panel stub already running" }
        val script = File(data.parentFile, "panel_stub.py")
        val p = ProcessBuilder("python3", script.path, "--port", port.toString(), "--data", dataFile.path)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .start()
        process = p
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (true) {
            if (!p.isAlive) {
                process = null
                error("panel stub exited with ${p.exitValue()} before listening on $port")
            }
            val up = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess
            if (up) return
            if (System.nanoTime() > deadline) {
                stop()
                error("panel stub did not answer on $port within 15 s")
            }
            Thread.sleep(50)
        }
    }

    fun stop() {
        val p = process ?: return
        process = null
        p.destroy()
        if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(3, TimeUnit.SECONDS)
    }

    /** Sends [signal] to the stand-in: after `STOP` it takes requests but answers none until `CONT`. */
    fun signal(signal: String) {
        ProcessBuilder("kill", "-$signal", process!!.pid().toString()).start().waitFor()
    }

    /** One HTTP reply: status code and body text. */
    data class Reply(val code: Int, val body: String) {
        val json: JsonElement get() = Json.parseToJsonElement(body)
    }

    /** GET [path] (or a full `http://` link such as an approve page) and parse the JSON reply. */
    fun get(path: String, key: String? = masterKey): JsonElement = request("GET", path, null, key).json

    /** POST [body] (JSON text, or none) to [path] and parse the JSON reply. */
    fun post(path: String, body: String? = null, key: String? = masterKey): JsonElement =
        request("POST", path, body, key).json

    /** Opens a vendor-login link (the stand-in's /stub/approve page) as the user's browser would. */
    fun approve(link: String, deny: Boolean = false): Reply =
        request("GET", if (deny) "$link&deny=1" else link, key = null)

    fun request(method: String, path: String, body: String? = null, key: String? = masterKey): Reply {
        val url = if (path.startsWith("http://")) path else baseUrl + path
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5_000
            conn.readTimeout = 10_000
            if (key != null) conn.setRequestProperty(keyHeader, key)
            if (method == "POST") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write((body ?: "").toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return Reply(code, stream?.use { it.readBytes().decodeToString() }.orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}
