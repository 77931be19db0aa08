package com.welsator.app

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README), left out of the test run: launches MainActivity and, for each
 * line `method<TAB>JSON-args-array` of the file named by -Dbridge.script, calls the bridge as the
 * page does, printing every event and reply as it arrives. With no file: the loaded URL and the
 * reply to getDrives.
 */
class StartApp : BridgeTest() {
    @Test
    fun run() {
        echo = true
        collect()
        val timeoutMs = (System.getProperty("bridge.timeout") ?: "30").toLong() * 1000
        val script = System.getProperty("bridge.script").orEmpty()
        val lines = if (script.isBlank()) {
            println("loaded ${shadowOf(webView).lastLoadedUrl}")
            listOf("getDrives\t[]")
        } else {
            File(script).readLines().filter { it.isNotBlank() }
        }
        for (line in lines) {
            val method = line.substringBefore('\t')
            val args = JSONArray(line.substringAfter('\t', "[]"))
            println("> $method $args")
            send(method, args, timeoutMs) ?: println("missing: no reply to $method within ${timeoutMs / 1000} s")
        }
    }
}
