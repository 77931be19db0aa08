/*
 * Exposes the file manager's operations as methods that take strings or JSON and return JSONObject
 * or JSONArray results. Most failures come back as an "ok": false flag or an "error" field instead
 * of being thrown. Any path that AndroidFileUtils.isRemotePath accepts is passed to ftpClient;
 * every other path is normalised and handled through java.io.File. Long jobs (transfers, ZIP work,
 * search and disk scans) report progress through emitEvent, keyed by an opId, searchId or scanId.
 * Search and disk scans stop when a cancel call sets the AtomicBoolean stored for their id.
 * Deleted items move into a hidden trash folder on primary storage with a JSON manifest, and
 * settings are merged over defaults and kept in app-private storage.
 */
package com.welsator.app

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Local filesystem and FTP engine for the Android file manager. */
class AndroidFsEngine(
    private val context: Context,
    val ftpClient: AndroidFtpClient,
    private val emitEvent: (event: String, payload: JSONObject) -> Unit,
) {
    /**
     * Sits in the app's private filesDir. Only loadSettings and saveSettings touch it, and both
     * synchronize on this engine.
     */
    private val settingsFile = File(context.filesDir, "settings.json")
    /**
     * Maps each running search's id to its cancel flag. An entry exists only while searchFiles
     * runs, because its finally block removes it, so cancelSearch with an unknown or finished id
     * does nothing.
     */
    private val activeSearches = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Every default path (known folders, trash, pinned items, search root) derives from this root.
     * A fixed path is used when the platform call returns null.
     */
    private fun primaryStorageRoot(): File =
        Environment.getExternalStorageDirectory() ?: File("/storage/emulated/0")

    /**
     * Every return carries path, entries and parentPath, and an "error" key marks failure.
     * parentPath is JSON null when getParentPath has nothing. Entries are not sorted and keep the
     * order listFiles gives.
     */
    fun listDirectory(dirPath: String, includeHidden: Boolean): JSONObject {
        if (AndroidFileUtils.isRemotePath(dirPath)) {
            return ftpClient.listDirectory(dirPath, includeHidden)
        }
        val normalized = AndroidFileUtils.normalizePath(dirPath)
        val dir = File(normalized)
        val entries = JSONArray()
        return try {
            // A missing path and a path that is a plain file get the same error.
            if (!dir.exists() || !dir.isDirectory) {
                JSONObject()
                    .put("path", normalized)
                    .put("entries", entries)
                    .put("parentPath", AndroidFileUtils.getParentPath(normalized) ?: JSONObject.NULL)
                    .put("error", "Folder not found or inaccessible: $normalized")
            } else {
                // listFiles returns null when the directory can't be read, and the message blames
                // missing all-files access.
                val children = dir.listFiles()
                if (children == null) {
                    JSONObject()
                        .put("path", normalized)
                        .put("entries", entries)
                        .put("parentPath", AndroidFileUtils.getParentPath(normalized) ?: JSONObject.NULL)
                        .put("error", "Access denied. Grant All Files Access to browse $normalized.")
                } else {
                    for (child in children) {
                        // An item counts as hidden when its name starts with a dot or
                        // File.isHidden reports it. The same test appears in listSubfolders,
                        // getProperties and searchFiles.
                        if (!includeHidden && (child.name.startsWith(".") || child.isHidden)) continue
                        entries.put(AndroidFileUtils.fileToEntryJson(child))
                    }
                    JSONObject()
                        .put("path", normalized)
                        .put("entries", entries)
                        .put("parentPath", AndroidFileUtils.getParentPath(normalized) ?: JSONObject.NULL)
                }
            }
        } catch (e: Exception) {
            // entries is declared outside the try, so children added before an exception are
            // returned along with the error.
            JSONObject()
                .put("path", normalized)
                .put("entries", entries)
                .put("parentPath", AndroidFileUtils.getParentPath(normalized) ?: JSONObject.NULL)
                .put("error", e.message ?: "Unable to read directory")
        }
    }

    /**
     * Returns only directories, sorted by lower-cased name. A missing or unreadable folder gives
     * an empty array with no error field, unlike listDirectory.
     */
    fun listSubfolders(dirPath: String, includeHidden: Boolean): JSONArray {
        if (AndroidFileUtils.isRemotePath(dirPath)) {
            return ftpClient.listSubfolders(dirPath, includeHidden)
        }
        val dir = File(AndroidFileUtils.normalizePath(dirPath))
        val folders = (dir.listFiles() ?: emptyArray())
            .filter { file ->
                file.isDirectory && (includeHidden || (!file.name.startsWith(".") && !file.isHidden))
            }
            .sortedWith(FileNameComparator())
        val arr = JSONArray()
        folders.forEach { arr.put(AndroidFileUtils.fileToEntryJson(it)) }
        return arr
    }

    /**
     * Collects volumes from three sources in a fixed order: primary storage, the entries under
     * /storage, and volume roots derived from the app's external files dirs. The seen set works on
     * normalised paths, so a volume found by more than one source is listed once.
     */
    fun getDrives(): JSONArray {
        val drives = JSONArray()
        val seen = mutableSetOf<String>()
        val primary = primaryStorageRoot()

        fun addVolume(path: String, letter: String, label: String, type: String) {
            val normalized = AndroidFileUtils.normalizePath(path)
            // The path is marked seen before the existence check, so a rejected path is not tried
            // again under another label.
            if (!seen.add(normalized)) return
            val root = File(normalized)
            if (!root.exists() || !root.canRead()) return
            try {
                val stat = StatFs(normalized)
                val total = stat.totalBytes
                val free = stat.availableBytes
                // Used space is total minus available, never below zero. For example, total 1000
                // and free 250 give used 750 and usedPercent 75. A zero total gives 0 percent and
                // avoids dividing by zero.
                val used = (total - free).coerceAtLeast(0)
                val pct = if (total > 0) (used * 100.0 / total).toInt().coerceIn(0, 100) else 0
                drives.put(
                    JSONObject()
                        .put("letter", letter)
                        .put("path", normalized)
                        .put("label", label)
                        .put("driveType", type)
                        .put("fileSystem", "Android FS")
                        .put("totalBytes", total)
                        .put("freeBytes", free)
                        .put("usedBytes", used)
                        .put("usedPercent", pct),
                )
            } catch (_: Exception) {
                // Volume not mounted or not readable.
            }
        }

        // Primary storage is added first, so if a later source finds the same path it is skipped
        // and keeps the "Internal" label.
        addVolume(primary.absolutePath, "Internal", "Internal Storage", "fixed")
        // The "emulated" and "self" entries under /storage are skipped; primary storage was
        // already added from its own root.
        File("/storage").listFiles()?.forEach { volume ->
            if (volume.name == "emulated" || volume.name == "self") return@forEach
            if (volume.isDirectory && volume.canRead()) {
                addVolume(volume.absolutePath, volume.name, "SD / External (${volume.name})", "removable")
            }
        }
        context.getExternalFilesDirs(null)?.filterNotNull()?.forEach { dir ->
            val path = dir.absolutePath
            // App-specific external dirs have the form <volume>/Android/data/<package>/files, so
            // cutting at the marker gives the volume root. For example,
            // /storage/sdcard1/Android/data/pkg/files becomes /storage/sdcard1, labelled
            // "sdcard1".
            val idx = path.indexOf("/Android/data/")
            // idx > 0 requires at least one character before the marker.
            if (idx > 0) {
                val root = path.substring(0, idx)
                // This compares raw absolute paths; addVolume's seen set still catches a duplicate
                // that only matches after normalisation.
                if (root != primary.absolutePath) {
                    val label = File(root).name
                    addVolume(root, label, "SD / External ($label)", "removable")
                }
            }
        }
        return drives
    }

    /**
     * Each definition pairs an (id, name, path) triple with an icon key. The paths are the
     * standard public directories under primary storage.
     */
    fun getKnownFolders(): JSONArray {
        val primary = primaryStorageRoot()
        val defs = listOf(
            Triple("internal", "Internal Storage", primary.absolutePath) to "home",
            Triple("downloads", "Downloads", File(primary, Environment.DIRECTORY_DOWNLOADS).absolutePath) to "downloads",
            Triple("documents", "Documents", File(primary, Environment.DIRECTORY_DOCUMENTS).absolutePath) to "documents",
            Triple("pictures", "Pictures", File(primary, Environment.DIRECTORY_PICTURES).absolutePath) to "pictures",
            Triple("camera", "DCIM / Camera", File(primary, Environment.DIRECTORY_DCIM).absolutePath) to "pictures",
            Triple("music", "Music", File(primary, Environment.DIRECTORY_MUSIC).absolutePath) to "music",
            Triple("videos", "Movies", File(primary, Environment.DIRECTORY_MOVIES).absolutePath) to "videos",
        )
        val arr = JSONArray()
        for ((triple, icon) in defs) {
            val (id, name, path) = triple
            // A folder that doesn't exist is left out, except "internal", which always appears.
            if (!File(path).exists() && id != "internal") continue
            arr.put(JSONObject().put("id", id).put("name", name).put("path", AndroidFileUtils.normalizePath(path)).put("icon", icon))
        }
        return arr
    }

    /**
     * Checks a fixed list of app and sync-client folders under primary storage. Each pairs an (id,
     * name, dir) triple with a provider key, and providerLabel is always "Synced Folder".
     */
    fun getCloudFolders(): JSONArray {
        val primary = primaryStorageRoot()
        val arr = JSONArray()
        val candidates = listOf(
            Triple("whatsapp", "WhatsApp Media", File(primary, "Android/media/com.whatsapp/WhatsApp/Media")) to "crossdevice",
            Triple("telegram", "Telegram", File(primary, "Telegram")) to "cloud",
            Triple("onedrive", "OneDrive", File(primary, "OneDrive")) to "onedrive",
            Triple("dropbox", "Dropbox", File(primary, "Dropbox")) to "dropbox",
            Triple("gdrive", "Google Drive", File(primary, "Google Drive")) to "gdrive",
        )
        for ((triple, provider) in candidates) {
            val (id, name, dir) = triple
            // A candidate is listed only if it is an existing, readable directory.
            if (!dir.exists() || !dir.isDirectory || !dir.canRead()) continue
            arr.put(
                JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("path", AndroidFileUtils.normalizePath(dir.absolutePath))
                    .put("provider", provider)
                    .put("providerLabel", "Synced Folder"),
            )
        }
        return arr
    }

    fun pathExists(targetPath: String): JSONObject {
        if (targetPath.startsWith("welsator://") || AndroidFileUtils.isRemotePath(targetPath)) {
            return JSONObject().put("exists", true).put("isDirectory", true).put("resolved", targetPath)
        }
        val normalized = AndroidFileUtils.normalizePath(targetPath)
        val file = File(normalized)
        return JSONObject()
            .put("exists", file.exists())
            .put("isDirectory", file.isDirectory)
            .put("resolved", normalized)
    }

    /**
     * A blank name becomes "New folder". uniqueFile adds " (n)" when the name is taken, and mkdirs
     * also creates any missing parents of the new folder.
     */
    fun createFolder(parentPath: String, name: String): JSONObject {
        if (AndroidFileUtils.isRemotePath(parentPath)) {
            return ftpClient.createFolder(parentPath, name)
        }
        val parent = File(AndroidFileUtils.normalizePath(parentPath))
        val baseName = name.trim().ifEmpty { "New folder" }
        val folder = uniqueFile(parent, baseName)
        return if (folder.mkdirs()) {
            JSONObject().put("ok", true).put("path", AndroidFileUtils.normalizePath(folder.absolutePath))
        } else {
            JSONObject().put("ok", false).put("error", "Could not create folder in $parentPath")
        }
    }

    /**
     * A blank name becomes "New Document.txt", with the same " (n)" numbering as createFolder.
     * writeText creates the file and writes content as UTF-8, and any I/O exception becomes an
     * error result.
     */
    fun createFile(parentPath: String, name: String, content: String): JSONObject {
        if (AndroidFileUtils.isRemotePath(parentPath)) {
            return ftpClient.createFile(parentPath, name, content)
        }
        val parent = File(AndroidFileUtils.normalizePath(parentPath))
        val baseName = name.trim().ifEmpty { "New Document.txt" }
        val file = uniqueFile(parent, baseName)
        return try {
            file.writeText(content, Charsets.UTF_8)
            JSONObject().put("ok", true).put("path", AndroidFileUtils.normalizePath(file.absolutePath))
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "Could not create file")
        }
    }

    /**
     * The new name is trimmed and put in the same parent folder. An existing item with that name
     * is refused unless it is the source itself, so renaming to the current name goes straight to
     * renameTo.
     */
    fun renameItem(oldPath: String, newName: String): JSONObject {
        if (AndroidFileUtils.isRemotePath(oldPath)) {
            return ftpClient.renameItem(oldPath, newName)
        }
        val source = File(AndroidFileUtils.normalizePath(oldPath))
        // parentFile is null only for a filesystem root, which therefore can't be renamed.
        val parent = source.parentFile ?: return JSONObject().put("ok", false).put("error", "No parent")
        val target = File(parent, newName.trim())
        if (target.exists() && target.absolutePath != source.absolutePath) {
            return JSONObject().put("ok", false).put("error", "An item named \"${newName.trim()}\" already exists.")
        }
        return if (source.renameTo(target)) {
            JSONObject().put("ok", true).put("newPath", AndroidFileUtils.normalizePath(target.absolutePath))
        } else {
            JSONObject().put("ok", false).put("error", "Rename failed.")
        }
    }

    /**
     * Renames in two phases. First every local source moves to a unique temporary name, then each
     * temporary file moves to its final name. Remote pairs are renamed right away, one by one, and
     * the result lists succeeded oldPath/newPath pairs and per-item errors.
     */
    fun batchRename(pairs: JSONArray): JSONObject {
        // Records one staged item: its original path, the temporary name it currently has, and the
        // target it should end up with.
        class Staged(val oldPath: String, val tempFile: File, val finalFile: File)

        val ok = JSONArray()
        val errors = JSONArray()
        // Local renames go through temporary names first so items in the batch don't collide.
        val staged = mutableListOf<Staged>()

        for (i in 0 until pairs.length()) {
            val pair = pairs.getJSONObject(i)
            /**
             * Missing keys become empty strings through optString.
             */
            val oldPath = pair.optString("oldPath")
            val newName = pair.optString("newName").trim()
            if (AndroidFileUtils.isRemotePath(oldPath)) {
                val result = ftpClient.renameItem(oldPath, newName)
                if (result.optBoolean("ok")) {
                    ok.put(JSONObject().put("oldPath", oldPath).put("newPath", result.optString("newPath")))
                } else {
                    errors.put(JSONObject().put("oldPath", oldPath).put("error", result.optString("error", "Rename failed")))
                }
                continue
            }
            val source = File(AndroidFileUtils.normalizePath(oldPath))
            val parent = source.parentFile
            if (parent == null || !source.exists()) {
                errors.put(JSONObject().put("oldPath", oldPath).put("error", "File not found"))
                continue
            }
            val target = File(parent, newName)
            /**
             * A name that doesn't change counts as success and is never staged.
             */
            if (source.absolutePath == target.absolutePath) {
                ok.put(JSONObject().put("oldPath", oldPath).put("newPath", oldPath))
                continue
            }
            /**
             * The temporary name combines the current millis with the loop index i. Two items
             * staged in the same millisecond still get different names, and the leading dot hides
             * them from listings that skip dot names.
             */
            val temp = File(parent, ".myexp_ren_${System.currentTimeMillis()}_$i")
            /**
             * Phase one frees every source name before any final rename. Swapping a.txt→b.txt and
             * b.txt→a.txt therefore works: after this loop neither name exists, so both final
             * renames can go through.
             */
            if (!source.renameTo(temp)) {
                errors.put(JSONObject().put("oldPath", oldPath).put("error", "Could not stage rename"))
                continue
            }
            staged.add(Staged(oldPath, temp, target))
        }

        // Phase two runs in input order. A final rename can fail, for example because an item
        // outside the batch already has the target name. The staged item is then moved back to its
        // original path and reported as an error. renameTo would replace an existing target, so
        // an existing target counts as a failure before renameTo is tried.
        for (item in staged) {
            if (!item.finalFile.exists() && item.tempFile.renameTo(item.finalFile)) {
                ok.put(JSONObject().put("oldPath", item.oldPath).put("newPath", AndroidFileUtils.normalizePath(item.finalFile.absolutePath)))
            } else {
                item.tempFile.renameTo(File(item.oldPath))
                errors.put(JSONObject().put("oldPath", item.oldPath).put("error", "Target already exists or rename blocked"))
            }
        }
        return JSONObject().put("succeeded", ok).put("errors", errors)
    }

    /**
     * If any path is remote, the whole list goes to ftpClient and the permanent flag is not passed
     * on. Otherwise each local path is either deleted outright or moved into the trash and
     * recorded in the manifest.
     */
    fun deleteItems(paths: List<String>, permanent: Boolean): JSONObject {
        if (paths.any { AndroidFileUtils.isRemotePath(it) }) {
            return ftpClient.deleteItems(paths)
        }
        val ok = JSONArray()
        val errors = JSONArray()
        // The manifest is read once, appended to in the loop and written once at the end. A
        // permanent delete never touches it.
        val manifest = if (!permanent) readTrashManifest() else JSONArray()
        // Dates are stored with minute precision. Locale.US keeps the digits and format the same
        // whatever the device locale is.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        for (raw in paths) {
            val file = File(AndroidFileUtils.normalizePath(raw))
            // A path that no longer exists counts as deleted, so deleting the same item twice
            // reports success both times.
            if (!file.exists()) {
                ok.put(raw)
                continue
            }
            try {
                if (permanent) {
                    // deleteRecursively returns false if any part couldn't be removed, and
                    // whatever it already deleted stays deleted.
                    if (file.deleteRecursively()) ok.put(raw) else errors.put(JSONObject().put("path", raw).put("error", "Could not permanently delete item"))
                    continue
                }

                // Move the item into the trash folder and record its metadata in the manifest.
                val trash = trashRoot()
                // The millis prefix keeps same-named items from different folders apart in the
                // flat trash folder, e.g. <millis>_report.pdf. A name already taken there, as by an
                // item deleted in the same millisecond, moves the prefix on so nothing is replaced.
                var stamp = System.currentTimeMillis()
                while (File(trash, "${stamp}_${file.name}").exists()) stamp++
                val storeName = "${stamp}_${file.name}"
                val storedFile = File(trash, storeName)
                val isDir = file.isDirectory
                // The size is read before the move. Directories are recorded as 0 and are not
                // summed.
                val size = if (isDir) 0L else file.length()
                // File.renameTo can fail, for example across volumes. In that case the item is
                // copied into the trash and the original is then deleted.
                val moved = file.renameTo(storedFile)
                if (!moved) {
                    // Fallback when rename fails: copy then delete original.
                    copyRecursive(file, storedFile)
                    // If the original can't be deleted, the item gets an error and no manifest
                    // entry.
                    if (!file.deleteRecursively()) {
                        errors.put(JSONObject().put("path", raw).put("error", "Could not move to Recycle Bin"))
                        continue
                    }
                }
                // listRecycleBin filters on recyclePath, and the other fields describe where the
                // item came from for display.
                val entry = JSONObject()
                entry.put("name", file.name)
                // file.parent is null only for a parentless path; the entry then stores an empty
                // string.
                entry.put("originalLocation", file.parent ?: "")
                entry.put("originalPath", AndroidFileUtils.normalizePath(file.absolutePath))
                entry.put("size", size)
                entry.put("deletedDate", dateFormat.format(Date()))
                entry.put("isDirectory", isDir)
                entry.put("recyclePath", AndroidFileUtils.normalizePath(storedFile.absolutePath))
                entry.put(
                    "itemType",
                    if (isDir) "File folder" else AndroidFileUtils.classifyFile(file.name, AndroidFileUtils.getExtension(file.name), false).second,
                )
                manifest.put(entry)
                ok.put(raw)
            } catch (e: Exception) {
                errors.put(JSONObject().put("path", raw).put("error", e.message ?: "Delete failed"))
            }
        }
        // The whole array is written back even when every item failed; it then matches what was
        // read. If it can't be saved, the moved items are missing from the Recycle Bin, which is
        // reported as an error.
        if (!permanent && !writeTrashManifest(manifest)) {
            errors.put(JSONObject().put("path", AndroidFileUtils.normalizePath(trashMetaFile().absolutePath)).put("error", "Could not save the Recycle Bin list"))
        }
        return JSONObject().put("succeeded", ok).put("errors", errors)
    }

    // ── Recycle-bin support ─────────────────────────────────────────────────
    private fun trashRoot(): File {
        // The trash is a dot-named folder at the root of primary storage. mkdirs runs on every
        // call so the folder exists before the manifest is read or written, and its result is
        // ignored.
        val dir = File(primaryStorageRoot(), ".welsaTor_Trash")
        dir.mkdirs()
        return dir
    }

    /**
     * The manifest lives inside the trash folder itself, which is why emptyRecycleBin has to write
     * an empty one after deleting everything.
     */
    private fun trashMetaFile(): File = File(trashRoot(), "_manifest.json")

    /**
     * A missing or unparsable manifest reads as empty. The next write then replaces the bad file
     * with whatever the caller built from that empty start.
     */
    private fun readTrashManifest(): JSONArray {
        val meta = trashMetaFile()
        if (!meta.exists()) return JSONArray()
        return try {
            JSONArray(meta.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Returns false when the manifest could not be saved.
     */
    private fun writeTrashManifest(arr: JSONArray): Boolean {
        return try {
            trashMetaFile().writeText(arr.toString(), Charsets.UTF_8)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the manifest minus entries whose stored file is gone, along with non-object entries
     * and entries without a recyclePath. The file is rewritten only when something was dropped.
     */
    fun listRecycleBin(): JSONArray {
        val arr = readTrashManifest()
        // Drop entries whose stored file has disappeared.
        val filtered = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val path = o.optString("recyclePath")
            if (path.isNotEmpty() && File(path).exists()) {
                filtered.put(o)
            }
        }
        if (filtered.length() != arr.length()) writeTrashManifest(filtered)
        return filtered
    }

    /**
     * Deletes every child of the trash folder, the manifest included, then writes a fresh empty
     * manifest. A child that fails to delete is not reported, so "ok" can be true while items
     * remain.
     */
    fun emptyRecycleBin(): JSONObject {
        return try {
            val root = trashRoot()
            root.listFiles()?.forEach { it.deleteRecursively() }
            writeTrashManifest(JSONArray())
            JSONObject().put("ok", true)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "Failed to empty Recycle Bin")
        }
    }

    /**
     * Finds local sources whose name already exists in the destination as a different item. Sizes
     * are 0 for directories, and modified times are File.lastModified milliseconds. Any remote
     * path on either side gives an empty array.
     */
    fun checkTransferConflicts(sources: List<String>, destination: String): JSONArray {
        val conflicts = JSONArray()
        if (AndroidFileUtils.isRemotePath(destination) || sources.any { AndroidFileUtils.isRemotePath(it) }) return conflicts
        val destDir = File(AndroidFileUtils.normalizePath(destination))
        for (raw in sources) {
            val source = File(AndroidFileUtils.normalizePath(raw))
            val target = File(destDir, source.name)
            if (target.exists() && target.absolutePath != source.absolutePath) {
                conflicts.put(
                    JSONObject()
                        .put("sourcePath", raw)
                        .put("targetPath", AndroidFileUtils.normalizePath(target.absolutePath))
                        .put("name", source.name)
                        .put("sourceSize", if (source.isDirectory) 0L else source.length())
                        .put("sourceModified", source.lastModified())
                        .put("targetSize", if (target.isDirectory) 0L else target.length())
                        .put("targetModified", target.lastModified())
                        .put("isDirectory", source.isDirectory),
                )
            }
        }
        return conflicts
    }

    /**
     * Any remote path on either side sends the whole job to ftpClient, which receives no conflict
     * policy; its progress payloads are forwarded as events. Locally, each source is handled in
     * order with a progress event before it, and a final event with done=true follows the loop.
     */
    fun transferItems(
        operation: String,
        sources: List<String>,
        destination: String,
        conflictPolicy: String,
        opId: String,
    ): JSONObject {
        if (AndroidFileUtils.isRemotePath(destination) || sources.any { AndroidFileUtils.isRemotePath(it) }) {
            return ftpClient.transferItems(operation, sources, destination, opId) { payload ->
                emitEvent("fs:transfer-progress", payload)
            }
        }
        val ok = JSONArray()
        val skipped = JSONArray()
        val errors = JSONArray()
        val destDir = File(AndroidFileUtils.normalizePath(destination))
        // The destination folder is created if missing, so a move or copy into a new folder needs
        // no separate create step.
        destDir.mkdirs()
        val total = sources.size

        for ((index, raw) in sources.withIndex()) {
            val source = File(AndroidFileUtils.normalizePath(raw))
            emitEvent(
                "fs:transfer-progress",
                JSONObject()
                    .put("opId", opId)
                    .put("label", if (operation == "move") "Moving items" else "Copying items")
                    .put("currentItem", source.name)
                    .put("completed", index)
                    .put("total", total)
                    .put("done", false),
            )
            try {
                var target = File(destDir, source.name)
                // A folder put inside itself would be copied into its own copy over and over.
                if (target.absolutePath.startsWith(source.absolutePath + "/")) throw Exception("Cannot $operation a folder into itself")
                // The source is already at the target. A copy gets a numbered duplicate such as
                // "photo (1).jpg", and a move is skipped.
                if (target.absolutePath == source.absolutePath) {
                    if (operation == "copy") {
                        target = uniqueFile(destDir, source.name)
                    } else {
                        skipped.put(raw)
                        continue
                    }
                } else if (target.exists()) {
                    // keepBoth picks a numbered name, replace deletes the existing item first, and
                    // skip records the source and goes on. Any other value leaves the existing
                    // target in place before the transfer.
                    when (conflictPolicy) {
                        "keepBoth" -> target = uniqueFile(destDir, source.name)
                        "replace" -> target.deleteRecursively()
                        "skip" -> {
                            skipped.put(raw)
                            continue
                        }
                    }
                }
                if (operation == "move") {
                    // renameTo is tried first. If it fails, the item is copied and then the source
                    // is deleted; a source that can't be deleted fails the item.
                    if (!source.renameTo(target)) {
                        copyRecursive(source, target)
                        if (!source.deleteRecursively()) throw Exception("Could not delete ${source.name} after copying it")
                    }
                } else {
                    copyRecursive(source, target)
                }
                // Exceptions are caught per item, so one failed source doesn't stop the rest of
                // the batch.
                ok.put(JSONObject().put("oldPath", raw).put("newPath", AndroidFileUtils.normalizePath(target.absolutePath)))
            } catch (e: Exception) {
                errors.put(JSONObject().put("path", raw).put("error", e.message ?: "Transfer failed"))
            }
        }
        // The final event reports completed equal to total even when items were skipped or failed.
        emitEvent(
            "fs:transfer-progress",
            JSONObject()
                .put("opId", opId)
                .put("label", if (operation == "move") "Move complete" else "Copy complete")
                .put("currentItem", "")
                .put("completed", total)
                .put("total", total)
                .put("done", true),
        )
        return JSONObject().put("succeeded", ok).put("skipped", skipped).put("errors", errors)
    }

    /**
     * Rebuilds the tree at dst: folders are recreated and files are streamed with a 64 KiB buffer.
     * FileOutputStream truncates an existing dst file, and a folder that can't be listed ends up
     * as an empty copy.
     */
    private fun copyRecursive(src: File, dst: File) {
        if (src.isDirectory) {
            dst.mkdirs()
            src.listFiles()?.forEach { copyRecursive(it, File(dst, it.name)) }
        } else {
            dst.parentFile?.mkdirs()
            FileInputStream(src).use { input ->
                FileOutputStream(dst).use { output -> input.copyTo(output, 65_536) }
            }
        }
    }

    /**
     * Returns baseName if it is free, otherwise the first free "stem (n)ext", counting n from 1.
     * report.pdf becomes "report (1).pdf", then "report (2).pdf". Because dot must be above 0,
     * ".nomedia" gets no extension split and becomes ".nomedia (1)". archive.tar.gz becomes
     * "archive.tar (1).gz". It only checks existence and doesn't reserve the name.
     */
    private fun uniqueFile(parent: File, baseName: String): File {
        var candidate = File(parent, baseName)
        if (!candidate.exists()) return candidate
        val dot = baseName.lastIndexOf('.')
        val stem = if (dot > 0) baseName.substring(0, dot) else baseName
        val ext = if (dot > 0) baseName.substring(dot) else ""
        var n = 1
        while (true) {
            candidate = File(parent, "$stem ($n)$ext")
            if (!candidate.exists()) return candidate
            n++
        }
    }

    /**
     * Works on local paths only. A deep request walks the whole folder to total file sizes and
     * counts; otherwise only the direct children are counted and a folder's totalSize stays 0.
     */
    fun getProperties(targetPath: String, deep: Boolean): JSONObject {
        val normalized = AndroidFileUtils.normalizePath(targetPath)
        val file = File(normalized)
        val entry = AndroidFileUtils.fileToEntryJson(file)
        var totalSize = if (file.isDirectory) 0L else file.length()
        var itemCount = 0
        var folderCount = 0

        if (file.isDirectory && deep) {
            // removeFirst on an ArrayDeque makes this a breadth-first queue. Hidden items are
            // counted, and folderCount excludes the starting folder.
            val queue = ArrayDeque<File>()
            queue.add(file)
            while (queue.isNotEmpty()) {
                val current = queue.removeFirst()
                current.listFiles()?.forEach { child ->
                    if (child.isDirectory) {
                        folderCount++
                        queue.add(child)
                    } else {
                        itemCount++
                        totalSize += child.length()
                    }
                }
            }
        } else if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                if (child.isDirectory) folderCount++ else itemCount++
            }
        }

        return JSONObject()
            .put("entry", entry)
            .put("parentPath", file.parent ?: "")
            .put("itemCount", itemCount)
            .put("folderCount", folderCount)
            .put("totalSize", totalSize)
            .put(
                "attributes",
                JSONObject()
                    .put("readOnly", !file.canWrite())
                    .put("hidden", file.name.startsWith(".") || file.isHidden)
                    .put("system", false)
                    .put("archive", false),
            )
    }

    /**
     * A remote file is first downloaded to a temp cache, and a failed download throws. One read
     * pass over the file feeds both digests, and a local read error also throws.
     */
    fun computeChecksums(filePath: String): JSONObject {
        val file = if (AndroidFileUtils.isRemotePath(filePath)) {
            ftpClient.downloadToTempCache(filePath) ?: throw Exception("Failed to fetch remote file")
        } else File(AndroidFileUtils.normalizePath(filePath))

        val md5 = MessageDigest.getInstance("MD5")
        val sha256 = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            while (read > 0) {
                md5.update(buffer, 0, read)
                sha256.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lower-case hex digits. Java's formatter adds 256 to a negative
        // Byte, so -1 prints as "ff", and 10 prints as "0a".
        fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        return JSONObject().put("md5", toHex(md5.digest())).put("sha256", toHex(sha256.digest()))
    }

    /**
     * Picks a preview kind in a fixed order: missing (binary), folder summary, media or PDF by
     * extension, ZIP/APK listing, a size check for unknown types, then a text read. A remote file
     * is previewed from its cached download, and a failed download returns binary.
     */
    fun getPreview(filePath: String): JSONObject {
        val file = if (AndroidFileUtils.isRemotePath(filePath)) {
            ftpClient.downloadToTempCache(filePath) ?: return JSONObject().put("kind", "binary")
        } else File(AndroidFileUtils.normalizePath(filePath))

        if (!file.exists()) return JSONObject().put("kind", "binary")

        if (file.isDirectory) {
            val children = file.listFiles() ?: emptyArray()
            val previewEntries = JSONArray()
            var folders = 0
            var files = 0
            for (child in children) {
                // Children are all counted, but only the first 12 in listFiles order are
                // described.
                if (child.isDirectory) folders++ else files++
                if (previewEntries.length() < 12) previewEntries.put(AndroidFileUtils.fileToEntryJson(child))
            }
            return JSONObject()
                .put("kind", "folder")
                .put(
                    "folderSummary",
                    JSONObject()
                        .put("totalItems", children.size)
                        .put("folders", folders)
                        .put("files", files)
                        .put("previewEntries", previewEntries),
                )
        }

        val name = file.name
        val ext = AndroidFileUtils.getExtension(name)
        // Media kinds return only a URL built from the absolute path; for remote files that is the
        // cached copy.
        val fileUrl = AndroidFileUtils.localFileUrl(file.absolutePath)

        if (AndroidFileUtils.isImageExt(ext)) return JSONObject().put("kind", "image").put("fileUrl", fileUrl)
        if (AndroidFileUtils.isVideoExt(ext)) return JSONObject().put("kind", "video").put("fileUrl", fileUrl)
        if (AndroidFileUtils.isAudioExt(ext)) return JSONObject().put("kind", "audio").put("fileUrl", fileUrl)
        if (ext == ".pdf") return JSONObject().put("kind", "pdf").put("fileUrl", fileUrl)

        // An APK uses the ZIP format, so both are listed the same way. Listing stops at 300
        // entries, and an unknown size of -1 is reported as 0.
        if (ext == ".zip" || ext == ".apk") {
            return try {
                val entries = JSONArray()
                ZipFile(file).use { zip ->
                    zip.entries().asSequence().take(300).forEach { entry ->
                        entries.put(
                            JSONObject()
                                .put("name", entry.name)
                                .put("isDirectory", entry.isDirectory)
                                .put("size", entry.size.coerceAtLeast(0))
                                .put("compressedSize", entry.compressedSize.coerceAtLeast(0)),
                        )
                    }
                }
                JSONObject().put("kind", "archive").put("archiveEntries", entries)
            } catch (_: Exception) {
                JSONObject().put("kind", "binary")
            }
        }

        // A file without a text extension that is over 64 KiB is treated as binary without being
        // read. A text-extension file of any size goes on, but only its first 512 KiB is read.
        if (!AndroidFileUtils.isTextPreviewExt(ext, name) && file.length() > 65_536) {
            return JSONObject().put("kind", "binary")
        }

        return try {
            val maxBytes = 512 * 1024
            val length = file.length()
            // toRead is the file length capped at 512 KiB. A 2 MiB file reads 524288 bytes and
            // sets truncated, while a 1000-byte file reads all 1000.
            val toRead = length.coerceAtMost(maxBytes.toLong()).toInt()
            val buffer = ByteArray(toRead)
            FileInputStream(file).use { input ->
                var offset = 0
                // A single read may return fewer bytes than asked for, so this loops until the
                // buffer is full or the stream ends.
                while (offset < toRead) {
                    val read = input.read(buffer, offset, toRead - offset)
                    if (read <= 0) break
                    offset += read
                }
            }
            // A zero byte in the first 1024 bytes marks a file as binary, but only when its
            // extension is not a known text type.
            val looksBinary = !AndroidFileUtils.isTextPreviewExt(ext, name) &&
                buffer.take(1024).any { it.toInt() == 0 }
            if (looksBinary) return JSONObject().put("kind", "binary")

            // The whole buffer is decoded as UTF-8. A multi-byte character split at the 512 KiB
            // cut decodes as a replacement character.
            val content = String(buffer, Charsets.UTF_8)
            // Markdown is chosen by extension, and "code" comes from the first element of
            // classifyFile; everything else is plain text.
            val kind = when {
                ext == ".md" || ext == ".markdown" -> "markdown"
                AndroidFileUtils.classifyFile(name, ext, false).first == "code" -> "code"
                else -> "text"
            }
            JSONObject()
                .put("kind", kind)
                .put("content", content)
                .put("language", AndroidFileUtils.getHighlightLanguage(ext, name))
                .put("lineCount", content.count { it == '\n' } + 1)
                .put("truncated", length > maxBytes)
        } catch (_: Exception) {
            JSONObject().put("kind", "binary")
        }
    }

    /**
     * Replaces the whole file with content as UTF-8, creating it if needed. Remote paths are saved
     * by ftpClient.
     */
    fun saveTextFile(filePath: String, content: String): JSONObject {
        if (AndroidFileUtils.isRemotePath(filePath)) {
            return ftpClient.saveTextFile(filePath, content)
        }
        return try {
            File(AndroidFileUtils.normalizePath(filePath)).writeText(content, Charsets.UTF_8)
            JSONObject().put("ok", true)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "Save failed")
        }
    }

    /**
     * Builds a flat list of (file, entry name) pairs first, so the number of files is known before
     * progress starts. A folder's entries are named relative to its parent, so /sdcard/Docs/a.txt
     * is stored as "Docs/a.txt". Empty folders produce no entries, and missing sources are skipped
     * silently.
     */
    fun compressToZip(sources: List<String>, targetZipPath: String, opId: String): JSONObject {
        val zipFile = File(AndroidFileUtils.normalizePath(targetZipPath))
        return try {
            zipFile.parentFile?.mkdirs()
            val flat = mutableListOf<Pair<File, String>>()
            for (raw in sources) {
                val source = File(AndroidFileUtils.normalizePath(raw))
                if (!source.exists()) continue
                if (source.isDirectory) {
                    // For a folder with no parent, entry names are relative to the folder itself.
                    val base = source.parentFile ?: source
                    source.walkTopDown().forEach { file ->
                        if (file.isFile) {
                            // ZIP entry names use forward slashes, so any backslash separators are
                            // converted.
                            val rel = file.relativeTo(base).path.replace('\\', '/')
                            flat.add(file to rel)
                        }
                    }
                } else {
                    flat.add(source to source.name)
                }
            }
            // total is at least 1, so an archive with no files reports 0 of 1 and then 1 of 1,
            // never 0 of 0.
            val total = flat.size.coerceAtLeast(1)
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                val buffer = ByteArray(32_768)
                flat.forEachIndexed { index, (file, entryName) ->
                    emitEvent(
                        "fs:transfer-progress",
                        JSONObject()
                            .put("opId", opId)
                            .put("label", "Compressing ZIP")
                            .put("currentItem", file.name)
                            .put("completed", index)
                            .put("total", total)
                            .put("done", false),
                    )
                    // ZipOutputStream throws on a duplicate entry name, for example two sources
                    // named a.txt from different folders. The catch below turns that into "ok":
                    // false.
                    zos.putNextEntry(ZipEntry(entryName))
                    FileInputStream(file).use { input ->
                        var read = input.read(buffer)
                        while (read > 0) {
                            zos.write(buffer, 0, read)
                            read = input.read(buffer)
                        }
                    }
                    zos.closeEntry()
                }
            }
            emitEvent(
                "fs:transfer-progress",
                JSONObject()
                    .put("opId", opId)
                    .put("label", "ZIP created")
                    .put("currentItem", zipFile.name)
                    .put("completed", total)
                    .put("total", total)
                    .put("done", true),
            )
            JSONObject().put("ok", true).put("zipPath", AndroidFileUtils.normalizePath(zipFile.absolutePath))
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "ZIP compression failed")
        }
    }

    /**
     * Streams the archive entry by entry into destDir, creating folders as needed. A progress
     * event is sent every 10 entries, and one final event follows.
     */
    fun extractZip(zipPath: String, destDir: String, opId: String): JSONObject {
        val zipFile = File(AndroidFileUtils.normalizePath(zipPath))
        val dest = File(AndroidFileUtils.normalizePath(destDir))
        return try {
            dest.mkdirs()
            // The destination is resolved to a canonical path once, after mkdirs, so each entry's
            // resolved path is compared against the real folder.
            val canonicalDest = dest.canonicalPath
            var count = 0
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
                val buffer = ByteArray(32_768)
                while (true) {
                    val entry = zis.nextEntry ?: break
                    val outFile = File(dest, entry.name)
                    // An entry whose canonical path falls outside the destination, such as "../x",
                    // aborts the whole extraction with an error. Files written before it remain.
                    // Adding the separator stops "/dest2/x" from matching the prefix "/dest".
                    if (!outFile.canonicalPath.startsWith(canonicalDest + File.separator) &&
                        outFile.canonicalPath != canonicalDest
                    ) {
                        throw SecurityException("Blocked unsafe ZIP path: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { out ->
                            var read = zis.read(buffer)
                            while (read > 0) {
                                out.write(buffer, 0, read)
                                read = zis.read(buffer)
                            }
                        }
                    }
                    // count includes directory entries as well as files.
                    zis.closeEntry()
                    count++
                    if (count % 10 == 0) {
                        emitEvent(
                            "fs:transfer-progress",
                            JSONObject()
                                .put("opId", opId)
                                .put("label", "Extracting ZIP")
                                .put("currentItem", entry.name)
                                .put("completed", count)
                                .put("total", count + 1)
                                .put("done", false),
                        )
                    }
                }
            }
            emitEvent(
                "fs:transfer-progress",
                JSONObject()
                    .put("opId", opId)
                    .put("label", "Extraction complete")
                    .put("currentItem", dest.name)
                    .put("completed", count)
                    .put("total", count)
                    .put("done", true),
            )
            JSONObject().put("ok", true).put("destination", AndroidFileUtils.normalizePath(dest.absolutePath))
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "ZIP extraction failed")
        }
    }

    /**
     * Sets the flag that searchFiles polls. The search stops at its next check and still sends its
     * final batch with cancelled=true.
     */
    fun cancelSearch(searchId: String) {
        activeSearches[searchId]?.set(true)
    }

    /**
     * Runs a breadth-first walk from rootPath, filtering each child by hidden state, category,
     * size, date, then name or content. Matches are collected in all and also streamed in batches
     * through "fs:search-batch" events, and the full list is returned when the walk ends, is
     * cancelled or hits maxResults.
     */
    fun searchFiles(queryJson: JSONObject): JSONObject {
        val searchId = queryJson.optString("searchId", "s-${System.currentTimeMillis()}")
        val rootPath = queryJson.optString("rootPath", primaryStorageRoot().absolutePath)
        val rootDir = File(AndroidFileUtils.normalizePath(rootPath))
        val query = queryJson.optString("query", "").trim().lowercase()
        val recursive = queryJson.optBoolean("recursive", true)
        val category = queryJson.optString("category", "all")
        // An absent or JSON-null filter becomes -1, which turns it off. Sizes are in bytes, and
        // modifiedAfter is compared with lastModified milliseconds.
        val minSize = if (queryJson.has("minSize") && !queryJson.isNull("minSize")) queryJson.optLong("minSize", -1L) else -1L
        val maxSize = if (queryJson.has("maxSize") && !queryJson.isNull("maxSize")) queryJson.optLong("maxSize", -1L) else -1L
        val modifiedAfter = if (queryJson.has("modifiedAfter") && !queryJson.isNull("modifiedAfter")) queryJson.optLong("modifiedAfter", -1L) else -1L
        val includeHidden = queryJson.optBoolean("includeHidden", false)
        val searchContent = queryJson.optBoolean("searchContent", false)
        // maxResults defaults to 800 and is clamped, so 5000 becomes 3000 and 0 becomes 1.
        val maxResults = queryJson.optInt("maxResults", 800).coerceIn(1, 3000)

        val cancelFlag = AtomicBoolean(false)
        // The flag is registered before the walk so cancelSearch from another thread can find it.
        // A reused id replaces the older search's flag.
        activeSearches[searchId] = cancelFlag

        val all = JSONArray()
        var batch = JSONArray()
        var scanned = 0
        var truncated = false
        var lastFlush = System.currentTimeMillis()

        // Sends the pending batch and starts a new one. scannedFolders is the running total, and
        // done=true is sent only from the finally block.
        fun flush(done: Boolean) {
            emitEvent(
                "fs:search-batch",
                JSONObject()
                    .put("searchId", searchId)
                    .put("entries", batch)
                    .put("scannedFolders", scanned)
                    .put("done", done)
                    .put("truncated", truncated)
                    .put("cancelled", cancelFlag.get()),
            )
            batch = JSONArray()
            lastFlush = System.currentTimeMillis()
        }

        try {
            val queue = ArrayDeque<File>()
            // A missing or non-directory root scans nothing, but the finally block still sends a
            // final empty batch.
            if (rootDir.exists() && rootDir.isDirectory) queue.add(rootDir)
            while (queue.isNotEmpty() && !cancelFlag.get() && !truncated) {
                val dir = queue.removeFirst()
                scanned++
                val children = dir.listFiles() ?: continue
                for (child in children) {
                    if (cancelFlag.get()) break
                    if (!includeHidden && (child.name.startsWith(".") || child.isHidden)) continue
                    // Subfolders are queued before the filters run, so a folder that fails the
                    // category or size filter is still searched. Hidden folders are skipped
                    // entirely when includeHidden is off.
                    if (child.isDirectory && recursive) queue.add(child)

                    val itemExt = if (child.isDirectory) "" else AndroidFileUtils.getExtension(child.name)
                    val itemCategory = AndroidFileUtils.classifyFile(child.name, itemExt, child.isDirectory).first
                    // The category is compared with the first element of classifyFile, and "all"
                    // or an empty string turns the check off.
                    if (category != "all" && category.isNotEmpty() && itemCategory != category) continue

                    // Folders have size 0, so any minSize above 0 excludes every folder.
                    val fileSize = if (child.isDirectory) 0L else child.length()
                    if (minSize >= 0 && fileSize < minSize) continue
                    if (maxSize >= 0 && fileSize > maxSize) continue
                    if (modifiedAfter >= 0 && child.lastModified() < modifiedAfter) continue

                    // Matching is a case-insensitive substring test on the name. An empty query
                    // matches everything that passed the filters.
                    var matches = if (query.isEmpty()) true else child.name.lowercase().contains(query)
                    // File contents are searched only when the name didn't match, and only for
                    // text-extension files of 1 byte to 256 KiB. Read errors count as no match.
                    if (!matches && searchContent && !child.isDirectory && fileSize in 1..262_144 &&
                        AndroidFileUtils.isTextPreviewExt(itemExt, child.name)
                    ) {
                        matches = try {
                            child.readText(Charsets.UTF_8).lowercase().contains(query)
                        } catch (_: Exception) {
                            false
                        }
                    }
                    if (!matches) continue

                    val entry = AndroidFileUtils.fileToEntryJson(child)
                    all.put(entry)
                    batch.put(entry)
                    // Reaching maxResults sets truncated, which stops both this loop and the outer
                    // queue loop.
                    if (all.length() >= maxResults) {
                        truncated = true
                        break
                    }
                }

                val now = System.currentTimeMillis()
                // A batch is sent once it holds 25 entries or 160 ms have passed since the last
                // send; the check runs after each folder. A truncated search skips it because the
                // finally block sends the rest.
                if (!truncated && (batch.length() >= 25 || (now - lastFlush) > 160)) flush(false)
            }
        } finally {
            // Runs even if the walk throws, so listeners always get a done=true event and the id
            // is always removed.
            flush(true)
            activeSearches.remove(searchId)
        }

        return JSONObject()
            .put("searchId", searchId)
            .put("entries", all)
            .put("scannedFolders", scanned)
            .put("truncated", truncated)
            .put("cancelled", cancelFlag.get())
    }

    // ── Disk usage / storage analyzer ──────────────────────────────────────
    private val activeDiskScans = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Sets the flag that analyzeDiskUsage checks before each item. Already-collected totals are
     * still returned, with cancelled=true.
     */
    fun cancelDiskUsage(scanId: String) {
        activeDiskScans[scanId]?.set(true)
    }

    /**
     * Walks rootPath one top-level entry at a time. It adds up file sizes into a DuNode tree and
     * per-category totals, and keeps the 40 largest files. Throttled "fs:disk-usage-progress"
     * events report bytes, counts, an estimated percent and an ETA.
     */
    fun analyzeDiskUsage(rootPath: String, maxDepth: Int, scanId: String): JSONObject {
        val rootPath = AndroidFileUtils.normalizePath(rootPath)
        val rootDir = File(rootPath)
        val startedAt = System.currentTimeMillis()
        val cancelFlag = AtomicBoolean(false)
        activeDiskScans[scanId] = cancelFlag

        val byCategory = HashMap<String, Long>()
        val countByCategory = HashMap<String, Int>()
        val largest = ArrayList<JSONObject>()
        var scannedBytes = 0L
        var totalFolders = 0
        var scannedFiles = 0
        var lastEmit = 0L
        var currentPath = rootPath
        var topCompleted = 0

        val expected = try {
            // When scanning a whole storage volume, StatFs gives the expected byte count up front.
            if (rootPath == primaryStorageRoot().absolutePath || Regex("^/storage/[^/]+$").matches(rootPath)) {
                val stat = StatFs(rootPath)
                (stat.totalBytes - stat.availableBytes).takeIf { it > 0 }
            } else null
        } catch (_: Exception) {
            null
        }

        // Top-level children are listed up front so the fraction of them finished can stand in for
        // percent.
        val topChildren = rootDir.listFiles() ?: emptyArray()
        val topCount = topChildren.size.coerceAtLeast(1)

        fun emitProgress(force: Boolean = false) {
            val now = System.currentTimeMillis()
            // Events are at least 140 ms apart unless force is set.
            if (!force && now - lastEmit < 140) return
            lastEmit = now
            val elapsed = (now - startedAt).coerceAtLeast(1L)
            // For example, 4000 files after 2000 ms gives 2000 files per second. elapsed is at
            // least 1 so the division is defined.
            val fps = ((scannedFiles * 1000.0) / elapsed).toInt()
            val percent: Int? = when {
                // Percent comes from bytes scanned against expected bytes when known, otherwise
                // from finished top-level entries. With 3 of 12 entries done it is 25. It is
                // capped at 99 until the final result.
                expected != null && expected > 0 -> (scannedBytes * 100.0 / expected).toInt().coerceIn(0, 99)
                topCount > 0 -> (topCompleted * 100.0 / topCount).toInt().coerceIn(0, 99)
                else -> null
            }
            // The ETA assumes the current pace holds: 20 s elapsed at 25 percent gives 20 × 75 /
            // 25 = 60 s. It is withheld until percent is at least 2 and more than 800 ms have
            // passed.
            val eta: Int? = if (percent != null && percent >= 2 && elapsed > 800) {
                (((elapsed / 1000.0) * (100 - percent)) / percent).toInt().coerceAtLeast(1)
            } else null
            emitEvent(
                "fs:disk-usage-progress",
                JSONObject()
                    .put("scanId", scanId)
                    .put("rootPath", rootPath)
                    .put("scannedBytes", scannedBytes)
                    .put("expectedBytes", expected ?: JSONObject.NULL)
                    .put("scannedFiles", scannedFiles)
                    .put("scannedFolders", totalFolders)
                    .put("topCompleted", topCompleted)
                    .put("topTotal", topCount)
                    .put("currentPath", currentPath)
                    .put("elapsedMs", elapsed)
                    .put("percent", percent ?: JSONObject.NULL)
                    .put("etaSeconds", eta ?: JSONObject.NULL)
                    .put("filesPerSec", fps),
            )
        }

        // Returns a node whose size and itemCount cover its whole subtree. Each file updates the
        // shared totals, category maps and largest list. Children are kept only while depth is
        // below maxDepth, so the tree stays small while sizes still include everything below.
        // Hidden items are counted.
        fun walk(dir: File, depth: Int): DuNode {
            if (cancelFlag.get()) {
                // Once cancelled, each remaining item returns a zero-size placeholder and adds
                // nothing to the totals.
                return DuNode(dir.name.ifEmpty { rootPath }, AndroidFileUtils.normalizePath(dir.absolutePath), 0, dir.isDirectory, if (dir.isDirectory) "folder" else "other", 0)
            }
            if (!dir.isDirectory) {
                // Regular file: count it and record its category.
                val size = dir.length().coerceAtLeast(0)
                val ext = AndroidFileUtils.getExtension(dir.name)
                val category = AndroidFileUtils.classifyFile(dir.name, ext, false).first
                scannedBytes += size
                scannedFiles++
                byCategory[category] = (byCategory[category] ?: 0L) + size
                countByCategory[category] = (countByCategory[category] ?: 0) + 1
                val path = AndroidFileUtils.normalizePath(dir.absolutePath)
                recordLargest(largest, dir.name, path, size, category)
                // A progress event is attempted every 80 files, still subject to the 140 ms limit.
                if (scannedFiles % 80 == 0) emitProgress()
                return DuNode(dir.name, path, size, false, category, 1)
            }
            // Every directory walked is counted, but the root is not, because the walk starts at
            // its children.
            totalFolders++
            val dirPath = AndroidFileUtils.normalizePath(dir.absolutePath)
            currentPath = dirPath
            var size = 0L
            var items = 0
            if (totalFolders % 15 == 0) emitProgress()
            // With maxDepth 2, a top-level folder at depth 1 keeps its children, and those depth-2
            // nodes have children set to null.
            val children = if (depth < maxDepth) ArrayList<DuNode>() else null
            for (child in dir.listFiles() ?: emptyArray()) {
                if (cancelFlag.get()) break
                val node = walk(child, depth + 1)
                size += node.size
                items += node.itemCount
                children?.add(node)
            }
            val name = dir.name.ifEmpty { rootPath }
            // items counts files only; folders add their files' counts, not themselves.
            return DuNode(name, dirPath, size, true, "folder", items, children)
        }

        var treeSize = 0L
        var treeItems = 0
        val topNodes = ArrayList<DuNode>()
        try {
            // Walk top-level entries one at a time, emitting progress after each.
            emitProgress(force = true)
            // topCompleted goes up only after a top-level entry's whole subtree is done, followed
            // by a forced progress event.
            for (child in topChildren) {
                if (cancelFlag.get()) break
                val node = walk(child, depth = 1)
                treeSize += node.size
                treeItems += node.itemCount
                topNodes.add(node)
                topCompleted++
                emitProgress(force = true)
            }
        } finally {
            // The cancel flag is removed even when the walk throws, and the exception still
            // reaches the caller.
            activeDiskScans.remove(scanId)
        }

        val rootName = if (rootPath == primaryStorageRoot().absolutePath) "Internal Storage" else rootDir.name.ifEmpty { rootPath }
        val rootNode = DuNode(rootName, rootPath, treeSize, true, "folder", treeItems, topNodes)
        val byCategoryArr = JSONArray()
        // Categories are listed by total size, largest first, each with its file count.
        byCategory.entries.sortedWith(EntryValueDescComparator()).forEach { (cat, size) ->
            byCategoryArr.put(JSONObject().put("category", cat).put("size", size).put("count", countByCategory[cat] ?: 0))
        }
        val largestArr = JSONArray()
        largest.forEach { largestArr.put(it) }

        return JSONObject()
            .put("rootPath", rootPath)
            .put("totalSize", treeSize)
            .put("totalFiles", scannedFiles)
            .put("totalFolders", totalFolders)
            .put("tree", rootNode.toJson())
            .put("byCategory", byCategoryArr)
            .put("largestFiles", largestArr)
            .put("durationMs", System.currentTimeMillis() - startedAt)
            .put("cancelled", cancelFlag.get())
    }

    /**
     * One item in the disk-usage tree. size and itemCount already include all descendants when the
     * node is built. children is null below maxDepth or for files.
     */
    data class DuNode(
        val name: String,
        val path: String,
        var size: Long,
        val isDirectory: Boolean,
        val category: String,
        var itemCount: Int,
        val children: List<DuNode>? = null,
    ) {
        /**
         * Children are written largest first and capped at 24 per level, recursively. A null
         * children list leaves out the key, and an empty list writes an empty array.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
                .put("name", name)
                .put("path", path)
                .put("size", size)
                .put("isDirectory", isDirectory)
                .put("category", category)
                .put("itemCount", itemCount)
            val kids = children
            if (kids != null) {
                val arr = JSONArray()
                kids.sortedWith(DuNodeSizeComparator())
                    .take(24)
                    .forEach { arr.put(it.toJson()) }
                json.put("children", arr)
            }
            return json
        }
    }

    /**
     * Keeps the list sorted largest first with at most 40 entries. A new size joins only if there
     * is room or it beats the current smallest, and after re-sorting the smallest is dropped.
     * Zero-byte files are ignored.
     */
    private fun recordLargest(largest: MutableList<JSONObject>, name: String, path: String, size: Long, category: String) {
        if (size <= 0) return
        val limit = 40
        if (largest.size < limit || size > largest.last().optLong("size")) {
            largest.add(JSONObject().put("name", name).put("path", path).put("size", size).put("category", category))
            largest.sortByDescending { it.optLong("size") }
            if (largest.size > limit) largest.removeAt(largest.lastIndex)
        }
    }

    /**
     * Starts with the same seven standard folders that getKnownFolders offers as pinned items,
     * plus display defaults and empty recent-item and FTP-profile lists.
     */
    private fun defaultSettingsJson(): JSONObject {
        val primary = primaryStorageRoot()
        val pinned = JSONArray()
        pinned.put(JSONObject().put("name", "Internal Storage").put("path", AndroidFileUtils.normalizePath(primary.absolutePath)).put("icon", "home"))
        pinned.put(JSONObject().put("name", "Downloads").put("path", AndroidFileUtils.normalizePath(File(primary, Environment.DIRECTORY_DOWNLOADS).absolutePath)).put("icon", "downloads"))
        pinned.put(JSONObject().put("name", "Documents").put("path", AndroidFileUtils.normalizePath(File(primary, Environment.DIRECTORY_DOCUMENTS).absolutePath)).put("icon", "documents"))
        pinned.put(JSONObject().put("name", "Pictures").put("path", AndroidFileUtils.normalizePath(File(primary, Environment.DIRECTORY_PICTURES).absolutePath)).put("icon", "pictures"))
        pinned.put(JSONObject().put("name", "DCIM / Camera").put("path", AndroidFileUtils.normalizePath(File(primary, Environment.DIRECTORY_DCIM).absolutePath)).put("icon", "pictures"))
        pinned.put(JSONObject().put("name", "Music").put("path", AndroidFileUtils.normalizePath(File(primary, Environment.DIRECTORY_MUSIC).absolutePath)).put("icon", "music"))
        pinned.put(JSONObject().put("name", "Movies").put("path", AndroidFileUtils.normalizePath(File(primary, Environment.DIRECTORY_MOVIES).absolutePath)).put("icon", "videos"))

        return JSONObject()
            .put("theme", "dark")
            .put("accentColor", "#60cdff")
            .put("showHidden", false)
            .put("showExtensions", true)
            .put("showCheckboxes", false)
            .put("compactMode", false)
            .put("defaultViewMode", "details")
            .put("pinnedItems", pinned)
            .put("recentItems", JSONArray())
            .put("sidebarWidth", 252)
            .put("previewWidth", 340)
            .put("previewOpen", false)
            .put("savedFtpProfiles", JSONArray())
    }

    /**
     * Keys from the saved file override defaults one by one. Keys the file lacks keep their
     * default, so newly added defaults appear for older files. An unreadable or corrupt file
     * yields plain defaults.
     */
    @Synchronized
    fun loadSettings(): JSONObject {
        val defaults = defaultSettingsJson()
        if (!settingsFile.exists()) return defaults
        try {
            val loaded = JSONObject(settingsFile.readText(Charsets.UTF_8))
            for (key in loaded.keys()) {
                defaults.put(key, loaded.get(key))
            }
        } catch (_: Exception) {
        }
        return defaults
    }

    /**
     * Merges partial over the current settings at the top level only, so a nested object or array
     * is replaced whole. The full merged object, defaults included, is written back. Calling
     * loadSettings here is allowed because the JVM monitor is reentrant, and write failures are
     * swallowed.
     */
    @Synchronized
    fun saveSettings(partial: JSONObject) {
        val merged = loadSettings()
        for (key in partial.keys()) {
            merged.put(key, partial.get(key))
        }
        try {
            settingsFile.parentFile?.mkdirs()
            settingsFile.writeText(merged.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }
}
