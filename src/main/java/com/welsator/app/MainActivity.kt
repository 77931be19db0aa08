/*
 * Hosts a full-screen WebView that loads a bundled web UI and lets its JavaScript drive native
 * file, transfer, search, FTP, sharing and permission work. The page calls the bridge's `call`
 * with a request id. The work runs on an IO coroutine scope, `dispatch` picks the engine method by
 * name, and the serialized result returns through `window.__androidResolve` with the same id.
 * Unprompted events flow the other way through `window.__androidEmit`: FTP server status, engine
 * events, back presses and permission state. Static assets come from WebViewAssetLoader, while
 * arbitrary local file bytes are streamed through an intercepted `/local-file` URL with HTTP Range
 * support. Folder picking links the activity-result callback to a suspended bridge call through
 * one shared CompletableDeferred field.
 */
package com.welsator.app

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only after the engines are built, and engine callbacks can fire before that, so
     * every JS emitter checks `isInitialized` before touching it.
     */
    private lateinit var webView: WebView
    /**
     * SupervisorJob keeps one failing bridge call from cancelling the other calls running in the
     * scope; the scope is cancelled in onDestroy, which stops any coroutines still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Built in onCreate before the WebView; fsEngine is handed ftpClient and a callback that
     * forwards its events to the page under their own names.
     */
    private lateinit var fsEngine: AndroidFsEngine
    private lateinit var ftpClient: AndroidFtpClient
    private lateinit var ftpServer: AndroidFtpServer

    // Deferred for pending folder pick calls
    private var pendingFolderPick: kotlinx.coroutines.CompletableDeferred<String?>? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started; the callback hands the chosen folder to whichever
     * `pickFolder` call is waiting.
     */
    private val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pending = pendingFolderPick
        // Cleared before completing, so the field never holds a deferred that has already been
        // resolved.
        pendingFolderPick = null
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            // A missing data URI or a tree id that cannot be resolved both complete the waiter
            // with null.
            val path = uri?.let { resolveTreeUriToPath(it) }
            pending?.complete(path)
        } else {
            // Cancelling the picker, or any other non-OK result, returns null to the page rather
            // than an error.
            pending?.complete(null)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "WebViewApiAvailable")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so it applies to the window that call sets
        // up.
        setTheme(R.style.Theme_WelsaTor)
        super.onCreate(savedInstanceState)

        // Handle window insets for notched screens (pill cutouts/status bars)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // One background colour is shared by the system bars, the container and the WebView, so no
        // area shows a different colour while the page is still loading.
        val bgColor = Color.parseColor("#060A14")
        window.statusBarColor = bgColor
        window.navigationBarColor = bgColor
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // False for both bars asks for light icons, which suit the dark background.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // Init engines
        ftpClient = AndroidFtpClient(cacheDir)
        // Each status update is pushed to the page as the JSON text of the status object.
        ftpServer = AndroidFtpServer(filesDir) { status ->
            emitJsEvent("ftp:server-update", status.toString())
        }
        fsEngine = AndroidFsEngine(this, ftpClient) { event, payload ->
            emitJsEvent(event, payload.toString())
        }

        // Init WebView
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // Created in code rather than from a layout, and sized to fill the padded container.
        webView = WebView(this).apply {
            setBackgroundColor(bgColor)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // File URLs stay off; local files reach the page through the intercepted https
                // `/local-file` path instead.
                allowFileAccess = false
                allowContentAccess = true
                // Compatibility mode lets the https-origin page load some http content instead of
                // blocking all of it.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            // Only methods marked @JavascriptInterface on AndroidBridge are visible to page
            // scripts, and they run on a WebView background thread, not the UI thread.
            addJavascriptInterface(AndroidBridge(), "__ANDROID_BRIDGE__")

            webChromeClient = android.webkit.WebChromeClient()

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    // Runs on a background thread for every request, so the file streams opened
                    // here never block the UI thread.
                    val url = request.url
                    // Serve local files with range-request support
                    if (url.host == "appassets.androidplatform.net" &&
                        url.path == "/local-file") {
                        // Checked before the asset loader, which only handles the `/assets/`
                        // prefix and would not match this path.
                        return serveLocalFile(url, request.requestHeaders)
                    }
                    // Returns null for paths it does not handle, which lets the WebView load them
                    // normally.
                    return assetLoader.shouldInterceptRequest(url)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Allow internal navigation
                    val url = request.url.toString()
                    // Returning false keeps the app's own pages inside the WebView.
                    if (url.startsWith("https://appassets.androidplatform.net/")) return false
                    // Open external URLs in browser
                    return try {
                        // Any other URL is handed to an external viewer; returning true means the
                        // WebView will not load it. If no app accepts the intent, false lets the
                        // WebView try it itself.
                        startActivity(android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            request.url
                        ))
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            }
        }

        val container = FrameLayout(this).apply {
            setBackgroundColor(bgColor)
            addView(webView)
        }

        // Pads the container by the union of system bars, display cutout and keyboard insets, so
        // the page shrinks above the keyboard and avoids notches. Returning CONSUMED stops these
        // insets reaching the WebView a second time.
        ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
            )
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        setContentView(container)
        // Forces an inset pass now that the container is attached, so the padding is right on the
        // first layout.
        ViewCompat.requestApplyInsets(container)
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")

        // Back presses never finish the activity here; the page decides what back means and can
        // close the window through the `windowClose` bridge method.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                emitJsEvent("android:back-pressed", "{}")
            }
        })
    }

    /**
     * Re-checked on every resume because the user may be returning from the settings screen opened
     * by requestAllFilesPermission.
     */
    override fun onResume() {
        super.onResume()
        val granted = hasAllFilesPermission()
        emitJsEvent("android:permission-updated", JSONObject().put("granted", granted).toString())
    }

    /**
     * Network resources are released first, then the scope is cancelled so no coroutine still
     * works, and the WebView is destroyed last.
     */
    override fun onDestroy() {
        super.onDestroy()
        ftpServer.stop()
        ftpClient.disconnectAll()
        scope.cancel()
        webView.destroy()
    }

    // ── Permissions ──────────────────────────────────────────────────────────────

    private fun hasAllFilesPermission(): Boolean {
        // On Android 11 and later, broad storage access is the all-files-access grant; older
        // versions use the runtime read permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestAllFilesPermission() {
        // Called from the JS bridge thread, so the settings screen or permission dialog is started
        // on the UI thread.
        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Tries the app-specific all-files screen first and falls back to the general list
                // if no activity handles it.
                try {
                    val intent = android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    startActivity(android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    ))
                }
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    1001
                )
            }
        }
    }

    /**
     * A tree document id has the form "volume:relative". For example "primary:Download/Music"
     * becomes the external storage directory plus "/Download/Music", while "vol:Photos" becomes
     * "/storage/vol/Photos". A bare volume id maps to the volume root.
     */
    private fun resolveTreeUriToPath(treeUri: Uri): String? {
        return try {
            val docId = android.provider.DocumentsContract.getTreeDocumentId(treeUri)
            val parts = docId.split(":", limit = 2)
            if (parts.isEmpty()) return null
            val volumeId = parts[0]
            val relativePath = if (parts.size > 1) parts[1] else ""
            if (volumeId.equals("primary", ignoreCase = true)) {
                val base = Environment.getExternalStorageDirectory().absolutePath
                if (relativePath.isEmpty()) base else "$base/$relativePath"
            } else {
                if (relativePath.isEmpty()) "/storage/$volumeId" else "/storage/$volumeId/$relativePath"
            }
        } catch (e: Exception) {
            null
        }
    }

    // ── Local file HTTP serve (with Range support) ───────────────────────────────

    private fun serveLocalFile(uri: Uri, headers: Map<String, String>): WebResourceResponse {
        // A request without a `path` query parameter gets an empty 400 response.
        val filePath = uri.getQueryParameter("path") ?: return WebResourceResponse(
            "text/plain", "utf-8", 400, "Bad Request", emptyMap(),
            java.io.ByteArrayInputStream(ByteArray(0))
        )
        val file = File(filePath)
        // Directories, missing files and unreadable files all get an empty 404 response.
        if (!file.exists() || !file.isFile || !file.canRead()) {
            return WebResourceResponse(
                "text/plain", "utf-8", 404, "Not Found", emptyMap(),
                java.io.ByteArrayInputStream(ByteArray(0))
            )
        }
        val mimeType = AndroidFileUtils.guessMimeType(file.absolutePath)
        val fileLength = file.length()

        // Parse Range header
        val rangeHeader = headers.entries.find { it.key.equals("Range", ignoreCase = true) }?.value
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Only the first range of a multi-range header is used. With a 1000-byte file,
            // "bytes=900-1200" gives start 900, an end clamped to 999 and a length of 100.
            // "bytes=500-" runs to byte 999, and "bytes=-100" is the last 100 bytes, 900 to 999.
            val rangeParts = rangeHeader.removePrefix("bytes=").split(",")[0].trim().split("-")
            val suffixLength = if (rangeParts[0].isEmpty()) rangeParts.getOrNull(1)?.toLongOrNull() else null
            val start = suffixLength?.let { (fileLength - it).coerceAtLeast(0L) } ?: rangeParts.getOrNull(0)?.toLongOrNull() ?: 0L
            val end = if (suffixLength != null) fileLength - 1 else rangeParts.getOrNull(1)?.toLongOrNull() ?: (fileLength - 1)
            val clampedEnd = end.coerceAtMost(fileLength - 1)
            // coerceAtLeast keeps the length at zero rather than negative when start lies past the
            // clamped end.
            val contentLength = (clampedEnd - start + 1).coerceAtLeast(0L)

            // The file handle stays open while the body is read and is released by the stream's
            // close().
            val raf = java.io.RandomAccessFile(file, "r")
            raf.seek(start)

            // Wraps the file so reads stop after contentLength bytes, even though the file itself
            // goes on.
            val boundedStream = object : java.io.InputStream() {
                private var remaining = contentLength
                override fun read(): Int {
                    if (remaining <= 0) return -1
                    val b = raf.read()
                    if (b != -1) remaining--
                    return b
                }
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (remaining <= 0) return -1
                    // The cast to Int is safe because toRead never exceeds len.
                    val toRead = minOf(len.toLong(), remaining).toInt()
                    val bytesRead = raf.read(b, off, toRead)
                    // A -1 end-of-file result is not subtracted, so remaining never goes up.
                    if (bytesRead > 0) remaining -= bytesRead
                    return bytesRead
                }
                override fun close() { raf.close() }
            }

            val respHeaders = mapOf(
                "Accept-Ranges" to "bytes",
                "Content-Range" to "bytes $start-$clampedEnd/$fileLength",
                "Content-Length" to contentLength.toString(),
                "Access-Control-Allow-Origin" to "*"
            )
            // The encoding is null because the body is raw bytes of any type.
            return WebResourceResponse(mimeType, null, 206, "Partial Content", respHeaders, boundedStream)
        }

        // Without a usable Range header, the whole file is sent with status 200 but still
        // advertises range support.
        val respHeaders = mapOf(
            "Accept-Ranges" to "bytes",
            "Content-Length" to fileLength.toString(),
            "Access-Control-Allow-Origin" to "*"
        )
        return WebResourceResponse(mimeType, null, 200, "OK", respHeaders, file.inputStream())
    }

    // ── Open file with intent ─────────────────────────────────────────────────────

    private fun openLocalOrRemoteFile(filePath: String, forceOpenWith: Boolean = false): JSONObject {
        // Remote paths are first downloaded to a temp cache file, and local paths are normalized.
        // Every failure comes back as a JSON object with `ok` false and an error message instead
        // of a thrown exception.
        return try {
            val file: File = if (AndroidFileUtils.isRemotePath(filePath)) {
                ftpClient.downloadToTempCache(filePath)
                    ?: return JSONObject().put("ok", false).put("error", "Could not download remote file.")
            } else {
                File(AndroidFileUtils.normalizePath(filePath))
            }
            if (!file.exists()) return JSONObject().put("ok", false).put("error", "File not found.")

            // getUriForFile throws if the file lies outside the directories configured for this
            // provider; the outer catch turns that into an error result.
            val fileUri = FileProvider.getUriForFile(
                this, "${packageName}.fileprovider", file
            )
            var mimeType = AndroidFileUtils.guessMimeType(file.absolutePath)
            if (forceOpenWith && mimeType == "application/octet-stream") {
                mimeType = "*/*"
            }

            // Build ACTION_VIEW intent
            val viewIntent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, mimeType)
                // NEW_TASK and the read grant let the chosen app open the content URI.
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                         android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserTitle = if (forceOpenWith) "Open with..." else "Open ${file.name}"
            // The chooser is posted to the UI thread, and `ok` true is returned without waiting
            // for it. It means the intent was queued, not that an app opened the file.
            runOnUiThread {
                try {
                    startActivity(android.content.Intent.createChooser(viewIntent, chooserTitle))
                } catch (e: Exception) {
                    // Fallback: let any app handle it
                    try {
                        val fallback = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                            setDataAndType(fileUri, "*/*")
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                     android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(android.content.Intent.createChooser(fallback, chooserTitle))
                    } catch (_: Exception) {}
                }
            }
            JSONObject().put("ok", true)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "Unable to open file")
        }
    }

    // ── Share files with Android intent ──────────────────────────────────────────

    private fun shareFiles(paths: List<String>): JSONObject {
        return try {
            // Paths that fail to download, do not exist or are folders are dropped silently; an
            // error is returned only when none remain.
            val files = paths.mapNotNull { path ->
                val file: File? = if (AndroidFileUtils.isRemotePath(path)) {
                    ftpClient.downloadToTempCache(path)
                } else {
                    File(AndroidFileUtils.normalizePath(path))
                }
                if (file != null && file.exists() && file.isFile) file else null
            }
            if (files.isEmpty()) {
                return JSONObject().put("ok", false)
                    .put("error", "Only files can be shared. Compress folders to ZIP first.")
            }
            val uris = files.map { FileProvider.getUriForFile(this, "${packageName}.fileprovider", it) }

            // Determine MIME types
            val mimeTypes = files.map { AndroidFileUtils.guessMimeType(it.absolutePath) }.distinct()
            val mime = if (mimeTypes.size == 1 && mimeTypes[0] != "application/octet-stream")
                mimeTypes[0]
            else if (mimeTypes.all { it.startsWith("image/") }) "image/*"
            else if (mimeTypes.all { it.startsWith("video/") }) "video/*"
            else if (mimeTypes.all { it.startsWith("audio/") }) "audio/*"
            else "*/*"

            // One file uses ACTION_SEND with a single stream extra; two or more use
            // ACTION_SEND_MULTIPLE with a list of URIs.
            val shareIntent = if (uris.size == 1) {
                android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(android.content.Intent.EXTRA_STREAM, uris[0])
                    // The URIs are also placed in ClipData because the read-grant flag covers the
                    // intent's data and ClipData, not the EXTRA_STREAM extra alone.
                    clipData = android.content.ClipData.newRawUri(files[0].name, uris[0])
                }
            } else {
                android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE).apply {
                    type = mime
                    putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, ArrayList(uris))
                    // The first URI seeds the ClipData and the rest are added after it, so every
                    // shared file gets the grant.
                    clipData = android.content.ClipData.newRawUri(files[0].name, uris[0]).also { cd ->
                        for (i in 1 until uris.size) {
                            cd.addItem(android.content.ClipData.Item(uris[i]))
                        }
                    }
                }
            }
            shareIntent.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            )

            val chooserTitle = if (files.size == 1) "Share ${files[0].name}" else "Share ${files.size} files"
            runOnUiThread {
                try {
                    startActivity(android.content.Intent.createChooser(shareIntent, chooserTitle))
                } catch (e: Exception) { /* no apps handle share */ }
            }
            // Returned as soon as the chooser is queued; "native" tells the page that the system
            // share sheet was used.
            JSONObject().put("ok", true).put("method", "native")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "Unable to share")
        }
    }

    // ── Emit JS events ───────────────────────────────────────────────────────────

    private fun emitJsEvent(eventName: String, payloadJson: String) {
        // JSONObject.quote turns both values into JS string literals, so the page receives the
        // payload as text it must parse. The `&&` guard makes the call do nothing before the page
        // defines its handler, and events sent then are lost.
        val js = "window.__androidEmit && window.__androidEmit(${JSONObject.quote(eventName)}, ${JSONObject.quote(payloadJson)});"
        runOnUiThread {
            if (::webView.isInitialized) webView.evaluateJavascript(js, null)
        }
    }

    // ── Resolve JS promise ───────────────────────────────────────────────────────

    private fun resolveJsCall(reqId: String, ok: Boolean, payloadJson: String) {
        // `ok` is inserted as a bare true/false literal, and the payload is quoted as a string
        // like in emitJsEvent.
        val js = "window.__androidResolve && window.__androidResolve(${JSONObject.quote(reqId)}, $ok, ${JSONObject.quote(payloadJson)});"
        runOnUiThread {
            if (::webView.isInitialized) webView.evaluateJavascript(js, null)
        }
    }

    // ── Helper: parse JSONArray to strings ──────────────────────────────────────

    private fun jsonArrayToStrings(arr: JSONArray?): List<String> {
        // A null array gives an empty list, so callers can pass `optJSONArray` results straight
        // in.
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }
    }

    // ── JavaScript Bridge ────────────────────────────────────────────────────────

    inner class AndroidBridge {

        /**
         * Returns at once from the JS thread, reflecting the same check that onResume reports.
         */
        @JavascriptInterface
        fun hasStoragePermission(): Boolean = hasAllFilesPermission()

        @JavascriptInterface
        fun requestStoragePermission() = requestAllFilesPermission()

        /**
         * Blocks the calling script until it returns. Only "saveSettingsSync" is handled; any
         * other method name or unparsable arguments give the string "null".
         */
        @JavascriptInterface
        fun callSync(method: String, argsJson: String): String {
            return try {
                val args = JSONArray(argsJson)
                when (method) {
                    "saveSettingsSync" -> {
                        val settings = args.optJSONObject(0) ?: JSONObject()
                        fsEngine.saveSettings(settings)
                        "true"
                    }
                    else -> "null"
                }
            } catch (e: Exception) {
                "null"
            }
        }

        @JavascriptInterface
        fun call(reqId: String, method: String, argsJson: String) {
            // Returns to JS at once; the work runs on the IO scope, and the answer arrives later
            // through resolveJsCall with the same reqId.
            scope.launch {
                try {
                    // Blank argument text becomes an empty array, so every opt accessor in
                    // dispatch falls back to its default.
                    val args = if (argsJson.isNullOrBlank()) JSONArray() else JSONArray(argsJson)
                    val resultValue = dispatch(method, args)
                    // Turns the result into JSON text. Null or Unit becomes "null", a String "abc"
                    // becomes "\"abc\"", JSON objects, arrays, booleans and numbers are written as
                    // they are, and any other object is sent as its quoted toString().
                    val resultJson = when {
                        resultValue == null || resultValue == Unit -> "null"
                        resultValue is JSONObject -> resultValue.toString()
                        resultValue is JSONArray -> resultValue.toString()
                        resultValue is String -> JSONObject.quote(resultValue)
                        resultValue is Boolean || resultValue is Number -> resultValue.toString()
                        else -> JSONObject.quote(resultValue.toString())
                    }
                    resolveJsCall(reqId, true, resultJson)
                } catch (e: Exception) {
                    // Any exception, including the one thrown for an unknown method, resolves the
                    // request as failed with an {"error": ...} payload.
                    resolveJsCall(
                        reqId, false,
                        JSONObject().put("error", e.message ?: e.javaClass.simpleName).toString()
                    )
                }
            }
        }

        /**
         * Arguments are read by position with opt accessors, so a missing one becomes a default
         * ("" for strings, false for flags, or the stated fallback) rather than an error.
         */
        private suspend fun dispatch(method: String, args: JSONArray): Any? {
            return when (method) {
                // ── Filesystem ──────────────────────────────────────────────
                "getDrives" -> fsEngine.getDrives()
                "listDirectory" -> fsEngine.listDirectory(args.optString(0), args.optBoolean(1, false))
                "listSubfolders" -> fsEngine.listSubfolders(args.optString(0), args.optBoolean(1, false))
                "createFolder" -> fsEngine.createFolder(args.optString(0), args.optString(1))
                "createFile" -> fsEngine.createFile(args.optString(0), args.optString(1), args.optString(2, ""))
                "deleteItems" -> fsEngine.deleteItems(jsonArrayToStrings(args.optJSONArray(0)), args.optBoolean(1, false))
                "listRecycleBin" -> fsEngine.listRecycleBin()
                "emptyRecycleBin" -> fsEngine.emptyRecycleBin()
                "renameItem" -> fsEngine.renameItem(args.optString(0), args.optString(1))
                "batchRename" -> fsEngine.batchRename(args.optJSONArray(0) ?: JSONArray())
                "copyTextToClipboard" -> {
                    // Read before switching threads; the clipboard is written on the main thread.
                    val text = args.optString(0)
                    withContext(Dispatchers.Main) {
                        val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("welsaTor", text))
                    }
                    // Methods with nothing to report return Unit, which reaches JS as null.
                    Unit
                }
                "saveTextFile" -> fsEngine.saveTextFile(args.optString(0), args.optString(1))
                "pathExists" -> fsEngine.pathExists(args.optString(0))
                "openFile" -> openLocalOrRemoteFile(args.optString(0), forceOpenWith = false)
                "openWith" -> openLocalOrRemoteFile(args.optString(0), forceOpenWith = true)
                "getProperties" -> fsEngine.getProperties(args.optString(0), args.optBoolean(1, false))
                "getPreview" -> fsEngine.getPreview(args.optString(0))

                // ── Transfers ───────────────────────────────────────────────
                "transferItems" -> {
                    // When the page sends no values, the operation defaults to "copy", the
                    // conflict mode to "replace", and the job id to a timestamp-based "op-" id.
                    val op = args.optString(0, "copy")
                    val items = jsonArrayToStrings(args.optJSONArray(1))
                    val target = args.optString(2)
                    val mode = args.optString(3, "replace")
                    val jobId = args.optString(4, "op-${System.currentTimeMillis()}")
                    fsEngine.transferItems(op, items, target, mode, jobId)
                }
                "compressToZip" -> {
                    val items = jsonArrayToStrings(args.optJSONArray(0))
                    val zipPath = args.optString(1)
                    val jobId = args.optString(2, "zip-${System.currentTimeMillis()}")
                    fsEngine.compressToZip(items, zipPath, jobId)
                }
                "extractZip" -> {
                    val zipPath = args.optString(0)
                    val destination = args.optString(1)
                    val jobId = args.optString(2, "unzip-${System.currentTimeMillis()}")
                    fsEngine.extractZip(zipPath, destination, jobId)
                }
                "computeChecksums" -> fsEngine.computeChecksums(args.optString(0))
                "shareItems" -> {
                    val paths = jsonArrayToStrings(args.optJSONArray(0))
                    shareFiles(paths)
                }

                // ── Search ──────────────────────────────────────────────────
                "searchFiles" -> fsEngine.searchFiles(args.optJSONObject(0) ?: JSONObject())
                "cancelSearch" -> {
                    fsEngine.cancelSearch(args.optString(0))
                    Unit
                }

                // ── Disk Usage ──────────────────────────────────────────────
                "analyzeDiskUsage" -> fsEngine.analyzeDiskUsage(
                    args.optString(0),
                    args.optInt(1, 4),
                    args.optString(2, "du-${System.currentTimeMillis()}")
                )
                "cancelDiskUsage" -> {
                    fsEngine.cancelDiskUsage(args.optString(0))
                    Unit
                }

                // ── Known Folders / Settings ────────────────────────────────
                "getKnownFolders" -> fsEngine.getKnownFolders()
                "getCloudFolders" -> fsEngine.getCloudFolders()
                "loadSettings" -> fsEngine.loadSettings()
                "saveSettings" -> {
                    fsEngine.saveSettings(args.optJSONObject(0) ?: JSONObject())
                    Unit
                }

                // ── FTP ─────────────────────────────────────────────────────
                "ftpConnect" -> ftpClient.connect(args.optJSONObject(0) ?: JSONObject())
                "ftpDisconnect" -> {
                    ftpClient.disconnect(args.optString(0))
                    Unit
                }
                "ftpListConnections" -> ftpClient.listConnections()

                // ── FTP Server ───────────────────────────────────────────────
                "ftpServerStart" -> ftpServer.start(args.optJSONObject(0) ?: JSONObject())
                "ftpServerStop" -> ftpServer.stop()
                "ftpServerStatus" -> ftpServer.getStatus()

                // ── Misc ────────────────────────────────────────────────────
                "checkTransferConflicts" -> fsEngine.checkTransferConflicts(
                    jsonArrayToStrings(args.optJSONArray(0)),
                    args.optString(1)
                )
                "pickFolder" -> {
                    // The deferred is published in the shared field before the picker launches, so
                    // the result callback can complete it. Both run on the main thread; an earlier
                    // pick still waiting there gets null rather than being dropped.
                    val deferred = kotlinx.coroutines.CompletableDeferred<String?>()
                    withContext(Dispatchers.Main) {
                        pendingFolderPick?.complete(null)
                        pendingFolderPick = deferred
                        try {
                            val intent = android.content.Intent(
                                android.content.Intent.ACTION_OPEN_DOCUMENT_TREE
                            )
                            // The launcher must be started on the main thread, which is why this
                            // block runs under Dispatchers.Main.
                            folderPickerLauncher.launch(intent)
                        } catch (e: Exception) {
                            // If the picker cannot start, the field is cleared and the caller gets
                            // null instead of waiting forever.
                            pendingFolderPick = null
                            deferred.complete(null)
                        }
                    }
                    // Suspends this coroutine, not a thread, until the result callback completes
                    // the deferred.
                    deferred.await()
                }
                "windowClose" -> {
                    // finish() runs on the main thread; the destroy that follows runs onDestroy,
                    // which cancels the scope and destroys the WebView.
                    withContext(Dispatchers.Main) { finish() }
                    Unit
                }
                "notifyAppReady" -> Unit

                else -> throw UnsupportedOperationException("Unknown method: $method")
            }
        }
    }
}
