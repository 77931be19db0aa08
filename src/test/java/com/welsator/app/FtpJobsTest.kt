/*
 * Tests the remote-file features end to end by pointing the app's FTP and SFTP client at the app's
 * own server on localhost. serve starts that server on a free port with fixed credentials and a
 * shared folder under test storage, and connect opens a client connection to it. remoteRoot chains
 * the two to give the root URI that tests browse, edit and transfer through. Most tests loop over
 * both protocols, starting a new server on a new port in each pass. Results are checked both in
 * bridge replies and directly in the shared folder on disk.
 */
package com.welsator.app

import android.content.Intent
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The app's own server is the remote end for the app's own client, over FTP and SFTP. */
class FtpJobsTest : BridgeTest() {
    private val protocols = listOf("ftp", "sftp")
    /**
     * Lazy because storage is only set by launch; each test gets a fresh "shared" folder under it.
     */
    private val root by lazy { File(storage, "shared").apply { mkdirs() } }

    private fun serve(protocol: String, vararg extra: Pair<String, Any>): JSONObject {
        // ServerSocket(0) gets a free port from the operating system and closes it again before
        // the server binds that port.
        val cfg = JSONObject().put("protocol", protocol).put("port", ServerSocket(0).use { it.localPort })
            .put("rootPath", root.absolutePath).put("user", "u").put("password", "p")
        // Extra pairs add or override keys, e.g. "readOnly" to true.
        extra.forEach { cfg.put(it.first, it.second) }
        return call("ftpServerStart", cfg).obj
    }

    private fun connect(server: JSONObject, vararg extra: Pair<String, Any>): Reply {
        // Reuses the port and protocol from the server's status reply, with the same "u" and "p"
        // credentials.
        val cfg = JSONObject().put("host", "localhost").put("port", server.getInt("port"))
            .put("protocol", server.getString("protocol")).put("user", "u").put("password", "p")
        extra.forEach { cfg.put(it.first, it.second) }
        return call("ftpConnect", cfg)
    }

    /** Serves `protocol`, connects to it and returns the connection's root URI. */
    private fun remoteRoot(protocol: String, vararg extra: Pair<String, Any>): String =
        assertOk(connect(serve(protocol, *extra))).getJSONObject("connection").getString("rootPath")

    @Test
    fun connectListAndDisconnect() {
        for (protocol in protocols) {
            val server = serve(protocol)
            val conn = assertOk(connect(server, "name" to "My box")).getJSONObject("connection")
            // The id is the name with spaces replaced by "-" plus ":port", e.g. "My box" on port
            // 40000 gives "My-box:40000".
            assertEquals("My-box:${server.getInt("port")}", conn.getString("id"))
            assertEquals("$protocol://My-box%3A${server.getInt("port")}/", conn.getString("rootPath"))
            assertEquals(conn.getString("id"), call("ftpListConnections").arr.getJSONObject(0).getString("id"))
            // A wrong password yields ok false, and the failed attempt leaves no connection
            // behind, as the empty list below confirms.
            assertFalse(connect(server, "password" to "wrong", "id" to "bad").obj.getBoolean("ok"))
            call("ftpDisconnect", conn.getString("id"))
            assertEquals(0, call("ftpListConnections").arr.length())
        }
        // A server in anonymous mode accepts a client that asks for an anonymous login.
        assertTrue(assertOk(connect(serve("ftp", "anonymous" to true), "anonymous" to true)).has("connection"))
        // A blank host is rejected with this message before any network work.
        val blank = call("ftpConnect", JSONObject().put("host", " ")).obj
        assertEquals("Host address is required.", blank.getString("error"))
    }

    @Test
    fun browse() {
        File(root, "docs/inner").mkdirs()
        File(root, "docs/a.txt").writeText("a")
        File(root, ".hidden").writeText("h")
        for (protocol in protocols) {
            val top = remoteRoot(protocol)
            // With the hidden flag false, the dot-file is left out; the hidden listing is asserted
            // for SFTP only.
            assertEquals(listOf("docs"), names(call("listDirectory", top, false).obj.getJSONArray("entries")))
            if (protocol == "sftp") assertEquals(listOf(".hidden", "docs"), names(call("listDirectory", top, true).obj.getJSONArray("entries")))
            val docs = call("listSubfolders", top, false).arr.getJSONObject(0).getString("path")
            // Child paths are the root URI plus the name, with no doubled slash because the root
            // ends in "/".
            assertEquals(top + "docs", docs)
            val listing = call("listDirectory", docs, false).obj
            assertEquals(listOf("a.txt", "inner"), names(listing.getJSONArray("entries")))
            // The parent of a first-level folder is the root URI with its trailing "/".
            assertEquals(top, listing.getString("parentPath"))
            assertEquals(listOf("inner"), names(call("listSubfolders", docs, false).arr))
        }
    }

    @Test
    fun manageRemoteItems() {
        for (protocol in protocols) {
            val top = remoteRoot(protocol)
            // The folder name holds a space and the protocol, so each pass works in its own folder
            // under the same shared root.
            val folder = assertOk(call("createFolder", top, "dir $protocol")).getString("path")
            val file = assertOk(call("createFile", folder, "n.txt", "one")).getString("path")
            // Results are checked on disk through root, not only through the client.
            assertEquals("one", File(root, "dir $protocol/n.txt").readText())
            assertOk(call("saveTextFile", file, "two"))
            val renamed = assertOk(call("renameItem", file, "m.txt")).getString("newPath")
            assertEquals("two", File(root, "dir $protocol/m.txt").readText())
            val batch = call("batchRename", JSONArray().put(JSONObject().put("oldPath", renamed).put("newName", "k.txt"))).obj
            assertEquals(1, batch.getJSONArray("succeeded").length())
            assertTrue(File(root, "dir $protocol/k.txt").exists())
            assertOk(call("createFile", folder, "o.txt", "other"))
            // Renaming onto an existing name is reported under errors, and the target's content
            // stays unchanged.
            val onto = call("batchRename", JSONArray().put(JSONObject().put("oldPath", "$folder/k.txt").put("newName", "o.txt"))).obj
            assertEquals(1, onto.getJSONArray("errors").length())
            assertEquals("other", File(root, "dir $protocol/o.txt").readText())
            // The folder still holds two files, so this also checks that a non-empty folder is
            // removed.
            assertEquals(1, call("deleteItems", JSONArray().put(folder), false).obj.getJSONArray("succeeded").length())
            assertFalse(File(root, "dir $protocol").exists())
        }
    }

    @Test
    fun transfers() {
        file("local/up.txt", "up")
        file("local/tree/t.txt", "tree")
        for (protocol in protocols) {
            val top = remoteRoot(protocol)
            val up = JSONArray().put(path("local/up.txt")).put(path("local/tree"))
            // One file and one folder go up in one call, both counted as succeeded; opId ties the
            // progress events to this call.
            assertEquals(2, call("transferItems", "copy", up, top, "replace", "up-$protocol").obj.getJSONArray("succeeded").length())
            assertEquals("tree", File(root, "tree/t.txt").readText())
            val progress = eventsNamed("fs:transfer-progress").filter { it.optString("opId") == "up-$protocol" }
            // Progress labels name the protocol in upper case, and the last event of the operation
            // has done true.
            assertTrue(progress.first().getString("label").startsWith("Uploading via ${protocol.uppercase()}"))
            assertTrue(progress.last().getBoolean("done"))

            val down = JSONArray().put(top + "up.txt").put(top + "tree")
            File(storage, "down-$protocol").mkdirs()
            // The reply is not checked here; the files on disk are.
            call("transferItems", "copy", down, path("down-$protocol"), "replace", "down")
            assertEquals("tree", File(storage, "down-$protocol/tree/t.txt").readText())
            assertEquals("up", File(storage, "down-$protocol/up.txt").readText())

            File(root, "copies").mkdirs()
            // Remote to remote within the same connection, first as a copy, then as a move that
            // removes the source folder.
            call("transferItems", "copy", JSONArray().put(top + "up.txt"), top + "copies", "replace", "r2r")
            assertEquals("up", File(root, "copies/up.txt").readText())
            call("transferItems", "move", JSONArray().put(top + "tree"), top + "copies", "replace", "mv")
            assertTrue(File(root, "copies/tree/t.txt").exists() && !File(root, "tree").exists())
            // Wiped so the next protocol starts from an empty folder.
            root.deleteRecursively()
            root.mkdirs()
        }
    }

    @Test
    fun previewChecksumsOpenAndShareThroughCache() {
        File(root, "r.txt").writeText("abc")
        for (protocol in protocols) {
            val file = remoteRoot(protocol) + "r.txt"
            assertEquals("abc", call("getPreview", file).obj.getString("content"))
            // The MD5 of "abc".
            assertEquals("900150983cd24fb0d6963f7d28e17f72", call("computeChecksums", file).obj.getString("md5"))
            assertOk(call("openFile", file))
            // openFile starts a chooser whose EXTRA_INTENT is the view intent; its content URI
            // points into the cache, so the remote file was first copied there.
            val view = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(view.data.toString().startsWith("content://com.welsator.app.fileprovider/cache/remote-cache/"))
            assertOk(call("shareItems", JSONArray().put(file)))
        }
    }

    @Test
    fun serverStatusEventsAndStop() {
        for (protocol in protocols) {
            val status = serve(protocol)
            assertTrue(status.getBoolean("running"))
            assertEquals(protocol, status.getString("protocol"))
            // Loopback addresses are left out of the reported addresses.
            assertTrue(status.getJSONArray("addresses").toString().let { !it.contains("127.0.0.1") })
            File(root, "get.txt").writeText("g")
            val top = remoteRoot(protocol)
            // The preview downloads the file from the app's own server, which counts one transfer
            // and logs its path relative to the shared folder.
            call("getPreview", top + "get.txt")
            val update = eventsNamed("ftp:server-update").last()
            // Exactly 1 because each start resets the counter.
            assertEquals(1, update.getInt("totalTransfers"))
            val logs = update.getJSONArray("logs")
            assertEquals("${protocol.uppercase()} Download: /get.txt", logs.getJSONObject(logs.length() - 1).getString("message"))
            assertEquals(1, call("ftpServerStatus").obj.getInt("totalTransfers"))
            assertFalse(call("ftpServerStop").obj.getBoolean("running"))
            assertFalse(call("ftpServerStatus").obj.getBoolean("running"))
        }
        // The SFTP pass left its host key under filesDir.
        assertTrue(File(activity.filesDir, "sftp_host_key").exists())
        // No protocol is given, so this attempts FTP; the error names the missing folder.
        val missing = call("ftpServerStart", JSONObject().put("rootPath", path("no-such-folder")))
        assertFalse(missing.ok)
        assertTrue(missing.obj.getString("error").contains("no-such-folder"))
    }

    @Test
    fun readOnlyServerRefusesChangesButServesDownloads() {
        File(root, "keep").mkdirs()
        File(root, "keep.txt").writeText("k")
        file("local/up.txt", "up")
        for (protocol in protocols) {
            val top = remoteRoot(protocol, "readOnly" to true)
            // Single operations answer ok false, while batch operations list the refused item
            // under errors.
            assertFalse(call("createFolder", top, "new").obj.getBoolean("ok"))
            assertFalse(call("renameItem", top + "keep.txt", "other.txt").obj.getBoolean("ok"))
            assertEquals(1, call("deleteItems", JSONArray().put(top + "keep"), false).obj.getJSONArray("errors").length())
            assertEquals(1, call("transferItems", "copy", JSONArray().put(path("local/up.txt")), top, "replace", "ro").obj.getJSONArray("errors").length())
            // Nothing on disk changed.
            assertEquals(listOf("keep", "keep.txt"), root.list()!!.sorted())
            // Reads still work on a read-only server.
            assertEquals("k", call("getPreview", top + "keep.txt").obj.getString("content"))
            call("ftpServerStop")
        }
    }

    @Test
    fun portInUseAndDroppedConnectionGiveTheirErrors() {
        for (protocol in protocols) {
            // The socket stays open while the server tries to bind its port, so the start must
            // fail; use closes it afterwards.
            val busy = ServerSocket(0).use { call("ftpServerStart", JSONObject().put("protocol", protocol).put("port", it.localPort).put("rootPath", root.absolutePath)) }
            assertFalse(busy.ok)
        }
        val top = remoteRoot("ftp")
        // After the connection is dropped, calls on its old URIs answer with an error that
        // mentions "disconnected".
        call("ftpDisconnect", call("ftpListConnections").arr.getJSONObject(0).getString("id"))
        assertTrue(call("createFolder", top, "x").obj.getString("error").contains("disconnected"))
        assertTrue(call("listDirectory", top, false).obj.getString("error").contains("disconnected"))
    }
}
