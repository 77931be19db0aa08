/*
 * Drives MainActivity from the test thread alone. launch builds the activity with Robolectric and
 * takes its WebView and registered bridge object. call and start pass a request id, a method name
 * and a JSON argument array to bridge.call. The activity answers by evaluating script in the
 * WebView, so replies only appear while pump runs main-looper tasks; after each task collect
 * parses the newest script, filing `__androidResolve` results in replies by id and everything else
 * in events. send, call and awaitReply wait on that loop, and intercept and eventsNamed let
 * subclasses check served URLs and emitted events.
 */
package com.welsator.app

import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

/**
 * Launches MainActivity and plays the page's part: calls `__ANDROID_BRIDGE__.call` as the page
 * does and reads every `__androidEmit` / `__androidResolve` the activity evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    /**
     * value is null when the page would receive JSON null; obj and arr cast and throw
     * ClassCastException on the other shape.
     */
    class Reply(val ok: Boolean, val value: Any?) {
        val obj get() = value as JSONObject
        val arr get() = value as JSONArray
    }

    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    lateinit var bridge: MainActivity.AndroidBridge
    lateinit var storage: File
    /**
     * Every event seen since launch, in arrival order, as (name, parsed payload); never cleared.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    /** Prints each event and reply as it arrives (the start command). */
    var echo = false
    /**
     * Filled by collect, keyed by request id.
     */
    private val replies = HashMap<String, Reply>()
    /**
     * Compared by identity: the shadow keeps only the last script, so an unchanged reference means
     * nothing new was evaluated.
     */
    private var lastJs: String? = null
    private var nextId = 0

    @Before
    fun launch() {
        // Must run before the activity is built so it finds a primary external folder.
        ShadowEnvironment.addExternalDir("primary")
        // FileProvider caches its roots statically, and each test has new storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Assumes the WebView is the first child of the content view's first child.
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        webView = container.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("__ANDROID_BRIDGE__") as MainActivity.AndroidBridge
    }

    @After
    fun close() {
        // Skips teardown when a test has already destroyed the activity.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    fun path(rel: String): String = File(storage, rel).absolutePath

    /** The sorted names of a listing's entries. */
    fun names(entries: JSONArray) = (0 until entries.length()).map { entries.getJSONObject(it).getString("name") }.sorted()

    fun file(path: String, text: String = "x"): File =
        File(storage, path).apply { parentFile?.mkdirs(); writeText(text) }

    fun call(method: String, vararg args: Any?): Reply =
        send(method, JSONArray(args.toList()), 30_000) ?: throw AssertionError("no reply to $method")

    /**
     * Ids take the form "req-N", so ids passed to start must avoid that form; returns null on
     * timeout, which call turns into an AssertionError.
     */
    fun send(method: String, args: JSONArray, timeoutMs: Long): Reply? {
        val id = "req-${nextId++}"
        bridge.call(id, method, args.toString())
        pump(timeoutMs) { id in replies }
        return replies[id]
    }

    /** Starts a call without waiting; awaitReply(id) collects its reply. */
    fun start(id: String, method: String, vararg args: Any?) = bridge.call(id, method, JSONArray(args.toList()).toString())

    /**
     * A reply already collected is returned without pumping.
     */
    fun awaitReply(id: String): Reply = replies[id] ?: if (pump { id in replies }) replies.getValue(id) else throw AssertionError("no reply $id")

    /** Runs the main looper's tasks one by one, reading what each sends to the page. */
    fun pump(timeoutMs: Long = 30_000, until: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!until()) {
            if (System.currentTimeMillis() > deadline) return false
            // When the looper is idle, a short sleep lets background threads post their results;
            // collect runs after each task so no script is overwritten unread, unless one task
            // evaluates several.
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
            collect()
        }
        return true
    }

    fun collect() {
        val js = shadowOf(webView).lastEvaluatedJavascript
        if (js == null || js === lastJs) return
        lastJs = js
        // Example: `__androidResolve("req-0",true,"{\"ok\":true}");` yields the array ["req-0",
        // true, "{\"ok\":true}"]; this relies on the activity writing each argument as a JSON
        // literal.
        val args = JSONArray("[" + js.substringAfter("(").removeSuffix(");") + "]")
        if (js.contains("__androidResolve(")) {
            // The third argument is itself JSON text, so it is parsed a second time.
            val value = JSONTokener(args.getString(2)).nextValue()
            replies[args.getString(0)] = Reply(args.getBoolean(1), if (value == JSONObject.NULL) null else value)
            if (echo) println("reply ok=${args.getBoolean(1)} ${args.getString(2)}")
        } else {
            events.add(args.getString(0) to JSONTokener(args.getString(1)).nextValue())
            if (echo) println("event ${args.getString(0)} ${args.getString(1)}")
        }
    }

    /** Asks the WebViewClient for a URL as the WebView would. */
    fun intercept(url: String, headers: Map<String, String> = emptyMap()) =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = headers
        })!!

    fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second as JSONObject }

    /**
     * Fails if the bridge reported an error, if the value has ok false or an error key, or if the
     * value is not a JSON object.
     */
    fun assertOk(reply: Reply): JSONObject =
        reply.obj.also { assertTrue(it.toString(), reply.ok && it.optBoolean("ok", true) && !it.has("error")) }
}
