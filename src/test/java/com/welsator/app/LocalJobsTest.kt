/*
 * Drives each local-file job through the bridge with the same method names and JSON argument
 * arrays the page sends, then checks the reply and the files left under the storage root. Most
 * tests use call, which waits for the reply. Search, disk usage and folder picking instead use
 * start, pump and awaitReply, so a cancel or an activity result can arrive while the job is still
 * running. Progress and batch events are read back through eventsNamed. The file and path helpers
 * create and name fixtures relative to storage, and assertions compare against those absolute
 * paths.
 */
package com.welsator.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Each local job driven through the bridge as the page drives it. */
class LocalJobsTest : BridgeTest() {

    @Test
    fun places() {
        // Only Download and Telegram exist here, so known folders must include downloads but not
        // music, and cloud folders only telegram; a folder is listed only when it is present on
        // disk.
        File(storage, "Download").mkdirs()
        File(storage, "Telegram").mkdirs()
        val drive = call("getDrives").arr.getJSONObject(0)
        assertEquals(storage.absolutePath, drive.getString("path"))
        assertEquals("Internal Storage", drive.getString("label"))
        val known = call("getKnownFolders").arr.toString()
        // Matching the quoted ids checks whole JSON string values, so a longer id that merely
        // contains one of these words would not pass.
        assertTrue(known.contains("\"downloads\"") && !known.contains("\"music\""))
        val cloud = call("getCloudFolders").arr
        assertEquals(listOf("telegram"), (0 until cloud.length()).map { cloud.getJSONObject(it).getString("id") })
    }

    @Test
    fun browse() {
        file("docs/a.txt")
        file("docs/.secret")
        File(storage, "docs/Sub").mkdirs()
        // The trailing slash must be normalised away, or the parent would come out as docs itself
        // rather than the storage root.
        val listing = call("listDirectory", path("docs/"), false).obj
        // Without showHidden the dot-file is left out.
        assertEquals(listOf("Sub", "a.txt"), names(listing.getJSONArray("entries")))
        assertEquals(storage.absolutePath, listing.getString("parentPath"))
        // With hidden files shown, ".secret" sorts before the folder "Sub", so entries are ordered
        // by name with no folders-first grouping.
        assertEquals(listOf(".secret", "Sub", "a.txt"), names(call("listDirectory", path("docs"), true).obj.getJSONArray("entries")))
        assertEquals(listOf("Sub"), names(call("listSubfolders", path("docs"), false).arr))
        // The ".." segment is resolved before the lookup, so the reply names docs rather than the
        // raw input.
        val exists = call("pathExists", path("docs/Sub/..")).obj
        assertTrue(exists.getBoolean("exists") && exists.getBoolean("isDirectory"))
        assertEquals(path("docs"), exists.getString("resolved"))
        val missing = call("listDirectory", path("nope"), false)
        // A missing folder is not a bridge failure: the reply is ok and carries an error message
        // inside its object.
        assertTrue(missing.ok && missing.obj.getString("error").startsWith("Folder not found"))
    }

    @Test
    fun createFolderAndFile() {
        // A blank name falls back to "New folder"; the second empty name clashes with it and gets
        // the " (1)" suffix.
        assertEquals(path("New folder"), assertOk(call("createFolder", storage.absolutePath, " ")).getString("path"))
        assertEquals(path("New folder (1)"), assertOk(call("createFolder", storage.absolutePath, "")).getString("path"))
        assertEquals(path("New Document.txt"), assertOk(call("createFile", storage.absolutePath, "", "hi")).getString("path"))
        // A name that already exists gets the counter inserted before the extension, giving "New
        // Document (1).txt", and the new file still receives its content.
        val second = assertOk(call("createFile", storage.absolutePath, "New Document.txt", "yo")).getString("path")
        assertEquals(path("New Document (1).txt"), second)
        assertEquals("yo", File(second).readText())
    }

    @Test
    fun renameAndBatchRename() {
        file("a.txt", "A")
        file("b.txt", "B")
        // Renaming onto an existing sibling is refused in the reply object, not applied.
        val refused = call("renameItem", path("a.txt"), "b.txt").obj
        assertFalse(refused.getBoolean("ok"))
        // Surrounding spaces in the new name are trimmed.
        assertEquals(path("c.txt"), assertOk(call("renameItem", path("a.txt"), " c.txt ")).getString("newPath"))
        val pairs = JSONArray()
            .put(JSONObject().put("oldPath", path("c.txt")).put("newName", "b.txt"))
            .put(JSONObject().put("oldPath", path("b.txt")).put("newName", "c.txt"))
        // The first pair targets b.txt while b.txt still exists, so both pairs succeeding shows a
        // batch treats names vacated by its own other pairs as free, which is how the two contents
        // swap.
        val result = call("batchRename", pairs).obj
        assertEquals(2, result.getJSONArray("succeeded").length())
        assertEquals("A", File(storage, "b.txt").readText())
        assertEquals("B", File(storage, "c.txt").readText())
        // A target held by a file outside the batch is an error, and both files keep their
        // contents.
        val onto = call("batchRename", JSONArray().put(JSONObject().put("oldPath", path("c.txt")).put("newName", "b.txt"))).obj
        assertEquals(1, onto.getJSONArray("errors").length())
        assertEquals("A", File(storage, "b.txt").readText())
        assertEquals("B", File(storage, "c.txt").readText())
    }

    @Test
    fun deleteAndRecycleBin() {
        file("bin/keep.txt", "12345")
        file("bin/gone.txt")
        // The last argument picks the route: false sends the file to the recycle bin, true deletes
        // it outright, so only keep.txt is listed afterwards.
        call("deleteItems", JSONArray().put(path("bin/keep.txt")), false)
        call("deleteItems", JSONArray().put(path("bin/gone.txt")), true)
        assertFalse(File(storage, "bin/keep.txt").exists() || File(storage, "bin/gone.txt").exists())
        val bin = call("listRecycleBin").arr
        assertEquals(1, bin.length())
        val item = bin.getJSONObject(0)
        assertEquals(path("bin/keep.txt"), item.getString("originalPath"))
        // The recorded size is the five bytes of "12345".
        assertEquals(5, item.getLong("size"))
        assertTrue(File(item.getString("recyclePath")).exists())
        assertOk(call("emptyRecycleBin"))
        assertEquals(0, call("listRecycleBin").arr.length())

        // Same-named files deleted in one call, many within one millisecond, each keep their data.
        val same = (0 until 20).map { file("bin/$it/same.txt", "$it").absolutePath }
        call("deleteItems", JSONArray(same), false)
        val stored = call("listRecycleBin").arr.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
        // The bin lists items in the order they were deleted.
        assertEquals(same, stored.map { it.getString("originalPath") })
        // Each stored copy still holds its own index, so no recycled copy overwrote another.
        assertEquals(same.indices.map { "$it" }, stored.map { File(it.getString("recyclePath")).readText() })
    }

    @Test
    fun copyAndMoveWithConflictPolicies() {
        file("src/a.txt", "new")
        file("src/dir/b.txt", "b")
        file("dst/a.txt", "old")
        val sources = JSONArray().put(path("src/a.txt")).put(path("src/dir"))
        // Only a.txt clashes; src/dir has no counterpart in dst.
        val conflicts = call("checkTransferConflicts", sources, path("dst")).arr
        assertEquals(1, conflicts.length())
        assertEquals(path("dst/a.txt"), conflicts.getJSONObject(0).getString("targetPath"))

        // With skip the clashing file is reported as skipped and dst/a.txt keeps "old".
        assertEquals(1, call("transferItems", "copy", sources, path("dst"), "skip", "op1").obj.getJSONArray("skipped").length())
        assertEquals("old", File(storage, "dst/a.txt").readText())
        // keepBoth writes the copy beside the existing file as "a (1).txt".
        call("transferItems", "copy", JSONArray().put(path("src/a.txt")), path("dst"), "keepBoth", "op2")
        assertEquals("new", File(storage, "dst/a (1).txt").readText())
        // replace overwrites a.txt and moves the folder with its contents; a move removes both
        // sources.
        call("transferItems", "move", sources, path("dst"), "replace", "op3")
        assertEquals("new", File(storage, "dst/a.txt").readText())
        assertEquals("b", File(storage, "dst/dir/b.txt").readText())
        assertFalse(File(storage, "src/a.txt").exists() || File(storage, "src/dir").exists())
        // Filtering by opId keeps the events of op1 and op2 out of the count.
        val progress = eventsNamed("fs:transfer-progress").filter { it.getString("opId") == "op3" }
        assertEquals(3, progress.size)
        assertTrue(progress.last().getBoolean("done") && progress.last().getInt("completed") == 2)
        // A folder copied into its own subfolder fails and leaves nothing there.
        assertEquals(1, call("transferItems", "copy", JSONArray().put(path("dst")), path("dst/dir"), "keepBoth", "op4").obj.getJSONArray("errors").length())
        assertFalse(File(storage, "dst/dir/dst").exists())
    }

    @Test
    fun zipAndExtract() {
        file("z/docs/a.txt", "alpha")
        file("z/b.txt", "beta")
        // A folder and a loose file are packed together; the reply names the archive written.
        val zip = assertOk(call("compressToZip", JSONArray().put(path("z/docs")).put(path("z/b.txt")), path("out/z.zip"), "zip1")).getString("zipPath")
        assertTrue(eventsNamed("fs:transfer-progress").last().getBoolean("done"))
        assertOk(call("extractZip", zip, path("unz"), "unzip1"))
        // Extraction keeps each source under its own name, so docs/a.txt and b.txt both land at
        // the top of unz.
        assertEquals("alpha", File(storage, "unz/docs/a.txt").readText())
        assertEquals("beta", File(storage, "unz/b.txt").readText())

        // The entry name climbs one level above the extraction folder: safe/../escaped.txt would
        // resolve to storage/escaped.txt, the file checked below.
        ZipOutputStream(File(storage, "evil.zip").outputStream()).use { it.putNextEntry(ZipEntry("../escaped.txt")); it.write(1) }
        val refused = call("extractZip", path("evil.zip"), path("safe"), "unzip2").obj
        assertFalse(refused.getBoolean("ok"))
        // The whole archive is refused with an error mentioning "unsafe", and nothing is written
        // outside the target.
        assertTrue(refused.getString("error").contains("unsafe"))
        assertFalse(File(storage, "escaped.txt").exists())
    }

    @Test
    fun previews() {
        file("p/notes.txt", "one\ntwo")
        file("p/main.kt", "fun main() {}")
        file("p/read.md", "# t")
        // One hundred zero bytes with an unknown extension must be classed as binary.
        File(storage, "p/blob.bin").writeBytes(ByteArray(100) { 0 })
        ZipOutputStream(File(storage, "p/a.zip").outputStream()).use { it.putNextEntry(ZipEntry("in.txt")) }
        // The x.* entries are created empty, so their kinds must come from the extension alone.
        val kinds = mapOf("notes.txt" to "text", "main.kt" to "code", "read.md" to "markdown", "blob.bin" to "binary",
            "a.zip" to "archive", "x.png" to "image", "x.mp4" to "video", "x.mp3" to "audio", "x.pdf" to "pdf")
        for ((name, kind) in kinds) {
            if (!File(storage, "p/$name").exists()) file("p/$name")
            // The file name is passed as the assertion message to point at the entry that fails.
            assertEquals(name, kind, call("getPreview", path("p/$name")).obj.getString("kind"))
        }
        val text = call("getPreview", path("p/notes.txt")).obj
        // "one\ntwo" has one newline and counts as two lines.
        assertEquals(2, text.getInt("lineCount"))
        assertEquals("kotlin", call("getPreview", path("p/main.kt")).obj.getString("language"))
        assertEquals("in.txt", call("getPreview", path("p/a.zip")).obj.getJSONArray("archiveEntries").getJSONObject(0).getString("name"))
        val folder = call("getPreview", path("p")).obj
        assertEquals("folder", folder.getString("kind"))
        // The summary counts all nine files created in p.
        assertEquals(9, folder.getJSONObject("folderSummary").getInt("files"))
    }

    @Test
    fun mediaUrlServedWholeAndByRange() {
        // The space in the name exercises URL encoding; each byte holds its index truncated to a
        // byte, so a slice can be compared position by position.
        File(storage, "media/clip one.mp4").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(1000) { it.toByte() })
        val url = call("getPreview", path("media/clip one.mp4")).obj.getString("fileUrl")
        val whole = intercept(url)
        assertEquals(200, whole.statusCode)
        assertEquals("video/mp4", whole.mimeType)
        assertEquals(1000, whole.data.readBytes().size)
        // The range asks past the end of the 1000-byte file; it is clamped to 999, giving 100
        // bytes and the header "bytes 900-999/1000".
        val part = intercept(url, mapOf("Range" to "bytes=900-1200"))
        assertEquals(206, part.statusCode)
        assertEquals("bytes 900-999/1000", part.responseHeaders["Content-Range"])
        assertEquals((900 until 1000).map { it.toByte() }, part.data.readBytes().toList())
    }

    @Test
    fun propertiesAndChecksums() {
        file("props/a.txt", "abc")
        file("props/deep/b.txt", "defg")
        val shallow = call("getProperties", path("props"), false).obj
        // Without recursion, only the direct file and folder are counted, and totalSize stays 0.
        assertEquals(listOf(1L, 1L, 0L), listOf("itemCount", "folderCount", "totalSize").map { shallow.getLong(it) })
        val deep = call("getProperties", path("props"), true).obj
        // Recursing counts both files, one folder and 3 + 4 = 7 bytes.
        assertEquals(listOf(2L, 1L, 7L), listOf("itemCount", "folderCount", "totalSize").map { deep.getLong(it) })
        val sums = call("computeChecksums", path("props/a.txt")).obj
        // Digests come back as lowercase hex: 32 characters for MD5 and 64 for SHA-256.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", sums.getString("md5"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sums.getString("sha256"))
    }

    @Test
    fun editAndSaveText() {
        file("edit.txt", "before")
        // The non-ASCII check mark must survive the save and the preview read, so both sides agree
        // on an encoding that can hold it.
        assertOk(call("saveTextFile", path("edit.txt"), "after ✓"))
        assertEquals("after ✓", call("getPreview", path("edit.txt")).obj.getString("content"))
    }

    @Test
    fun search() {
        file("s/Report.txt", "quarterly")
        file("s/deep/notes.md", "the Quarterly plan")
        // The large image sits in a subfolder, so a match also shows the search recurses.
        File(storage, "s/deep/big.png").writeBytes(ByteArray(2048))
        file("s/small.png")
        // Each query gets the same rootPath, and the names of the matched entries are returned.
        fun found(query: JSONObject) = names(call("searchFiles", query.put("rootPath", path("s"))).obj.getJSONArray("entries"))
        // Name matching ignores case, and notes.md has no "report" in its name.
        assertEquals(listOf("Report.txt"), found(JSONObject().put("query", "report")))
        // With searchContent the text inside files is matched case-insensitively, finding
        // "Quarterly" in notes.md as well as "quarterly" in Report.txt.
        assertEquals(listOf("Report.txt", "notes.md"), found(JSONObject().put("query", "quarterly").put("searchContent", true)))
        // small.png is empty and falls below minSize, so only big.png remains.
        assertEquals(listOf("big.png"), found(JSONObject().put("category", "image").put("minSize", 1000)))
        val batches = eventsNamed("fs:search-batch")
        assertTrue(batches.last().getBoolean("done"))
    }

    @Test
    fun searchCancel() {
        // 1500 folders, each holding one file, give a walk long enough to interrupt; the query "f"
        // matches every file.
        for (i in 0 until 1500) file("many/d$i/f$i.txt")
        // start does not wait: the reply arrives later under c1, while s1 is the id that
        // cancelSearch takes.
        start("c1", "searchFiles", JSONObject().put("rootPath", path("many")).put("searchId", "s1").put("query", "f"))
        // Waiting for the first batch makes the cancel land mid-search.
        assertTrue(pump { eventsNamed("fs:search-batch").isNotEmpty() })
        call("cancelSearch", "s1")
        val result = awaitReply("c1").obj
        assertTrue(result.getBoolean("cancelled"))
        assertTrue(result.getJSONArray("entries").length() < 1500)
        // A final done batch is still sent after cancelling.
        assertTrue(eventsNamed("fs:search-batch").last().getBoolean("done"))
    }

    @Test
    fun diskUsage() {
        File(storage, "du/videos").mkdirs()
        File(storage, "du/videos/big.mp4").writeBytes(ByteArray(5000))
        File(storage, "du/text.txt").writeBytes(ByteArray(100))
        // The scan is run with depth 4 under the id scan1.
        val usage = call("analyzeDiskUsage", path("du"), 4, "scan1").obj
        // Total is 5000 + 100 bytes across both files.
        assertEquals(5100, usage.getLong("totalSize"))
        assertEquals(2, usage.getInt("totalFiles"))
        // Children are ordered largest first, so videos with 5000 bytes comes before text.txt with
        // 100.
        assertEquals("videos", usage.getJSONObject("tree").getJSONArray("children").getJSONObject(0).getString("name"))
        assertEquals("video", usage.getJSONArray("byCategory").getJSONObject(0).getString("category"))
        assertEquals("big.mp4", usage.getJSONArray("largestFiles").getJSONObject(0).getString("name"))
        assertTrue(eventsNamed("fs:disk-usage-progress").any { it.getString("scanId") == "scan1" })
    }

    @Test
    fun diskUsageCancel() {
        for (i in 0 until 1500) file("many/d$i/f$i.txt")
        start("d1", "analyzeDiskUsage", path("many"), 4, "scan2")
        // Waiting for the first progress event makes the cancel land mid-scan.
        assertTrue(pump { eventsNamed("fs:disk-usage-progress").isNotEmpty() })
        call("cancelDiskUsage", "scan2")
        val result = awaitReply("d1").obj
        assertTrue(result.getBoolean("cancelled"))
        assertTrue(result.getInt("totalFiles") < 1500)
    }

    @Test
    fun settings() {
        val defaults = call("loadSettings").obj
        assertFalse(defaults.getBoolean("showHidden"))
        // Defaults are used before anything is saved and include seven pinned items.
        assertEquals(7, defaults.getJSONArray("pinnedItems").length())
        call("saveSettings", JSONObject().put("showHidden", true))
        // callSync takes the argument array as a JSON string and answers "true" as text.
        assertEquals("true", bridge.callSync("saveSettingsSync", JSONArray().put(JSONObject().put("theme", "light")).toString()))
        // Both partial saves are merged with the defaults, and pinnedItems is kept, so a save
        // updates keys rather than replacing the whole object.
        val loaded = call("loadSettings").obj
        assertTrue(loaded.getBoolean("showHidden"))
        assertEquals("light", loaded.getString("theme"))
        assertEquals(7, loaded.getJSONArray("pinnedItems").length())
    }

    @Test
    fun openOpenWithAndShare() {
        file("open/doc.pdf")
        file("open/pic.png")
        assertOk(call("openFile", path("open/doc.pdf")))
        // The started activity wraps the view intent in EXTRA_INTENT, so the real intent is
        // unwrapped before checking it.
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The file is exposed as a content URI through the file provider, with its path relative
        // to storage under "external".
        assertEquals("content://com.welsator.app.fileprovider/external/open/doc.pdf", view.data.toString())
        assertOk(call("openWith", path("open/pic.png")))
        assertEquals("Open with...", shadowOf(activity).nextStartedActivity.getCharSequenceExtra(Intent.EXTRA_TITLE))

        assertOk(call("shareItems", JSONArray().put(path("open/pic.png"))))
        val one = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // A single file is shared with ACTION_SEND and its own MIME type.
        assertEquals(Intent.ACTION_SEND to "image/png", one.action to one.type)
        assertOk(call("shareItems", JSONArray().put(path("open/pic.png")).put(path("open/doc.pdf"))))
        val many = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Files of mixed types go out as ACTION_SEND_MULTIPLE with the wildcard type and one
        // stream URI per file.
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "*/*", many.action to many.type)
        assertEquals(2, many.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // Sharing a folder is refused.
        val folder = call("shareItems", JSONArray().put(path("open"))).obj
        assertFalse(folder.getBoolean("ok"))
    }

    @Test
    fun clipboard() {
        call("copyTextToClipboard", "/some/path")
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("/some/path", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun pickFolder() {
        start("pick1", "pickFolder")
        // The reply cannot come until the picker request has been started, so this waits for it.
        assertTrue(pump { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        // The document id holds a second colon and a space; only the first colon separates the
        // volume, so the reply must map to storage/Download/Music: Live.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download/Music: Live")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(path("Download/Music: Live"), awaitReply("pick1").value)

        start("pick2", "pickFolder")
        assertTrue(pump { shadowOf(activity).peekNextStartedActivityForResult() != null })
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled picker replies with null.
        assertNull(awaitReply("pick2").value)
    }

    @Test
    fun storagePermission() {
        assertTrue(bridge.hasStoragePermission())
        // The request opens the all-files-access settings screen for this package.
        bridge.requestStoragePermission()
        pump { shadowOf(activity).peekNextStartedActivity() != null }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:com.welsator.app", settings.dataString)
        // Clearing earlier events leaves only what the resume emits, so single can succeed.
        events.clear()
        // Pausing and resuming makes the bridge report the permission again.
        controller.pause().resume()
        collect()
        assertEquals(true, eventsNamed("android:permission-updated").single().getBoolean("granted"))
    }

    @Test
    fun backCloseReadyAndUnknown() {
        // Back is forwarded to the page as an event rather than closing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        collect()
        assertEquals("android:back-pressed", events.last().first)
        // notifyAppReady succeeds with no value.
        assertTrue(call("notifyAppReady").let { it.ok && it.value == null })
        val unknown = call("noSuchMethod")
        assertFalse(unknown.ok)
        assertEquals("Unknown method: noSuchMethod", unknown.obj.getString("error"))
        // windowClose finishes the activity.
        call("windowClose")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun errorPathsAndEdgeRules() {
        file("e/a.txt", "a")
        // Copying into its own folder does not replace the file with itself, even under replace;
        // the copy becomes "a (1).txt".
        val dup = call("transferItems", "copy", JSONArray().put(path("e/a.txt")), path("e"), "replace", "self").obj
        assertEquals(path("e/a (1).txt"), dup.getJSONArray("succeeded").getJSONObject(0).getString("newPath"))
        // Moving a file into the folder it is already in is skipped.
        assertEquals(1, call("transferItems", "move", JSONArray().put(path("e/a.txt")), path("e"), "replace", "self2").obj.getJSONArray("skipped").length())
        val missing = call("batchRename", JSONArray().put(JSONObject().put("oldPath", path("e/none")).put("newName", "x"))).obj
        assertEquals("File not found", missing.getJSONArray("errors").getJSONObject(0).getString("error"))
        // Deleting a path that does not exist still counts as succeeded.
        assertEquals(1, call("deleteItems", JSONArray().put(path("e/none")), false).obj.getJSONArray("succeeded").length())
        // A missing path previews as binary.
        assertEquals("binary", call("getPreview", path("e/none")).obj.getString("kind"))

        call("deleteItems", JSONArray().put(path("e/a (1).txt")), false)
        // The stored copy is removed directly, outside the bridge.
        File(call("listRecycleBin").arr.getJSONObject(0).getString("recyclePath")).delete()
        // Bin entries whose stored file is gone are no longer listed.
        assertEquals(0, call("listRecycleBin").arr.length())

        // An unreadable settings file falls back to the defaults, whose theme is dark.
        File(activity.filesDir, "settings.json").writeText("{not json")
        assertEquals("dark", call("loadSettings").obj.getString("theme"))
        // callSync answers "null" as text for a method it does not handle.
        assertEquals("null", bridge.callSync("other", "[]"))

        // A local-file request without a path parameter is a bad request.
        assertEquals(400, intercept("https://appassets.androidplatform.net/local-file").statusCode)
        // Only files are served; a folder path gets 404.
        assertEquals(404, intercept(AndroidFileUtils.localFileUrl(path("e"))).statusCode)
    }
}
