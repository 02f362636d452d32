package com.galsalix.pmbc

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.rules.ExternalResource

/**
 * The backend stand-in (stubs/server.js) on a free port, serving its own copy of stubs/db.json,
 * for one test class. The app reaches it through the `pmbc.api.url` setting. A test may stop it
 * (after) and start a fresh one (before).
 */
class Backend : ExternalResource() {
    lateinit var url: String
    private lateinit var process: Process

    public override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        val stubs = File(System.getProperty("stubs.dir", "stubs"))
        process = ProcessBuilder("node", File(stubs, "server.js").path, port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("build.dir", "target"), "backend-$port.log"))
            .start()
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "backend stand-in did not start" }
            Thread.sleep(50)
        }
        url = "http://127.0.0.1:$port/"
        System.setProperty("pmbc.api.url", url)
    }

    public override fun after() {
        process.destroy()
    }

    /** What the backend holds at [path], e.g. `notes?eventId=1`. */
    fun get(path: String): JsonElement {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        return connection.inputStream.reader().use { JsonParser().parse(it) }
    }

    /** Changes what the backend holds at [path] with the fields of [json]. */
    fun patch(path: String, json: String) = send("PATCH", path, json)

    /** Posts [json] to [path], e.g. `auth/magic-link`, and gives the reply. */
    fun post(path: String, json: String) = send("POST", path, json)

    private fun send(method: String, path: String, json: String): String =
        OkHttpClient().newCall(
            Request.Builder().url(url + path).method(method, RequestBody.create(MediaType.get("application/json"), json)).build()
        ).execute().use { it.body()!!.string() }
}
