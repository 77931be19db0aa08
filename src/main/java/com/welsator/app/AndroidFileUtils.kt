/*
 * Path, name and type helpers shared by the engines and the activity. Local paths are plain
 * absolute POSIX paths; remote paths are the FTP client's `ftp://<connId>/path` and
 * `sftp://<connId>/path` URIs. Files are sorted into the categories the page shows (folder, image,
 * video, audio, document, code, archive, other) by their lower-case extension.
 */
package com.welsator.app

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds no mutable state: every table below is a read-only set or map built once, and each helper
 * works only from its arguments and the file system.
 */
object AndroidFileUtils {

    private val remoteSchemes = listOf("ftp://", "sftp://")

    /**
     * All extension keys here and below are lower case with their leading dot, the exact form
     * getExtension returns, so callers must pass that form.
     */
    private val imageExts = setOf(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".svg", ".ico", ".heic", ".heif", ".tif", ".tiff")
    private val videoExts = setOf(".mp4", ".mkv", ".webm", ".avi", ".mov", ".m4v", ".3gp", ".wmv", ".flv")
    private val audioExts = setOf(".mp3", ".wav", ".ogg", ".flac", ".m4a", ".aac", ".opus", ".wma", ".mid", ".midi")
    private val textExts = setOf(".txt", ".md", ".markdown", ".csv", ".log", ".rtf")
    /**
     * Includes every text extension, so ".md" or ".csv" classify as "document"; classifyFile
     * checks ".txt" before this set only to give it its own label.
     */
    private val documentExts = textExts + setOf(".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".odt", ".ods", ".odp", ".epub")
    /**
     * Only the last extension counts, so "a.tar.gz" is looked up as ".gz" and still lands here.
     */
    private val archiveExts = setOf(".zip", ".rar", ".7z", ".tar", ".gz", ".tgz", ".bz2", ".xz", ".zst", ".apk", ".jar")

    /** Code extensions with their highlighter language ids. */
    private val codeLanguages = mapOf(
        ".kt" to "kotlin", ".kts" to "kotlin", ".java" to "java", ".js" to "javascript", ".mjs" to "javascript",
        ".jsx" to "javascript", ".ts" to "typescript", ".tsx" to "typescript", ".py" to "python", ".c" to "c",
        ".h" to "c", ".cpp" to "cpp", ".cc" to "cpp", ".hpp" to "cpp", ".cs" to "csharp", ".go" to "go",
        ".rs" to "rust", ".rb" to "ruby", ".php" to "php", ".swift" to "swift", ".dart" to "dart", ".lua" to "lua",
        ".pl" to "perl", ".sh" to "bash", ".bat" to "dos", ".ps1" to "powershell", ".sql" to "sql",
        ".html" to "xml", ".htm" to "xml", ".xml" to "xml", ".css" to "css", ".scss" to "scss", ".json" to "json",
        ".yml" to "yaml", ".yaml" to "yaml", ".toml" to "ini", ".ini" to "ini", ".cfg" to "ini", ".conf" to "ini",
        ".properties" to "properties", ".gradle" to "gradle",
    )

    /** Extension-less names that are text, with their highlighter language ids. */
    private val textNames = mapOf(
        "makefile" to "makefile", "dockerfile" to "dockerfile", "readme" to "plaintext", "license" to "plaintext",
        "changelog" to "plaintext", ".gitignore" to "plaintext", ".bashrc" to "bash", ".profile" to "bash",
    )

    /**
     * Used only by guessMimeType; an extension missing here, such as ".kt" or ".ods", gets
     * "application/octet-stream" even when it has a category.
     */
    private val mimeTypes = mapOf(
        ".png" to "image/png", ".jpg" to "image/jpeg", ".jpeg" to "image/jpeg", ".gif" to "image/gif",
        ".bmp" to "image/bmp", ".webp" to "image/webp", ".svg" to "image/svg+xml", ".ico" to "image/x-icon",
        ".heic" to "image/heic", ".heif" to "image/heif", ".tif" to "image/tiff", ".tiff" to "image/tiff",
        ".mp4" to "video/mp4", ".m4v" to "video/mp4", ".mkv" to "video/x-matroska", ".webm" to "video/webm",
        ".avi" to "video/x-msvideo", ".mov" to "video/quicktime", ".3gp" to "video/3gpp", ".wmv" to "video/x-ms-wmv",
        ".flv" to "video/x-flv", ".mp3" to "audio/mpeg", ".wav" to "audio/wav", ".ogg" to "audio/ogg",
        ".flac" to "audio/flac", ".m4a" to "audio/mp4", ".aac" to "audio/aac", ".opus" to "audio/opus",
        ".wma" to "audio/x-ms-wma", ".mid" to "audio/midi", ".midi" to "audio/midi",
        ".pdf" to "application/pdf", ".doc" to "application/msword",
        ".docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        ".xls" to "application/vnd.ms-excel",
        ".xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ".ppt" to "application/vnd.ms-powerpoint",
        ".pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        ".odt" to "application/vnd.oasis.opendocument.text", ".epub" to "application/epub+zip",
        ".rtf" to "application/rtf", ".txt" to "text/plain", ".log" to "text/plain", ".md" to "text/markdown",
        ".markdown" to "text/markdown", ".csv" to "text/csv", ".html" to "text/html", ".htm" to "text/html",
        ".css" to "text/css", ".xml" to "text/xml", ".js" to "text/javascript", ".json" to "application/json",
        ".zip" to "application/zip", ".rar" to "application/vnd.rar", ".7z" to "application/x-7z-compressed",
        ".tar" to "application/x-tar", ".gz" to "application/gzip", ".tgz" to "application/gzip",
        ".apk" to "application/vnd.android.package-archive", ".jar" to "application/java-archive",
    )

    fun isRemotePath(p: String): Boolean = remoteSchemes.any { p.startsWith(it) }

    /**
     * Local: "/" joined segments with "." and ".." resolved, e.g. "/a//b/../c/" becomes "/a/c".
     * Remote: the URI with any trailing "/" after its path removed; the root "ftp://id/" stays.
     */
    fun normalizePath(p: String): String {
        // Remote paths get only a text-level cleanup: "." and ".." segments and doubled slashes
        // inside the path are kept as written.
        val scheme = remoteSchemes.firstOrNull { p.startsWith(it) }
        if (scheme != null) {
            val rest = p.substring(scheme.length)
            val slash = rest.indexOf('/')
            if (slash == -1) return p
            val path = rest.substring(slash).trimEnd('/').ifEmpty { "/" }
            return scheme + rest.substring(0, slash) + path
        }
        // A leading ".." cannot climb past the root, so "/../x" becomes "/x"; a relative "a/b" is
        // treated as "/a/b", and "" becomes "/".
        val segments = ArrayList<String>()
        for (part in p.split('/')) {
            when (part) {
                "", "." -> {}
                ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex)
                else -> segments.add(part)
            }
        }
        return "/" + segments.joinToString("/")
    }

    /** `ftp://id/a/b` → `ftp://id/a`, `ftp://id/a` → `ftp://id/`, `/a/b` → `/a`; null at a root. */
    fun getParentPath(p: String): String? {
        val normalized = normalizePath(p)
        val scheme = remoteSchemes.firstOrNull { normalized.startsWith(it) }
        val start = if (scheme == null) 0 else normalized.indexOf('/', scheme.length).takeIf { it >= 0 } ?: return null
        val path = normalized.substring(start)
        if (path == "/") return null
        val idx = path.lastIndexOf('/')
        return normalized.substring(0, start) + if (idx <= 0) "/" else path.substring(0, idx)
    }

    /** Percent-encodes one path segment; a space becomes "%20" and "/" becomes "%2F". */
    fun urlEncodeSegment(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** A "+" in a segment is a literal plus, not a space. */
    fun urlDecodeSegment(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    /** The lower-case extension with its dot, e.g. ".pdf"; "" for "Makefile" or ".bashrc". */
    fun getExtension(name: String): String {
        // dot <= 0 covers both a name with no dot and one with only a leading dot; a trailing dot,
        // as in "a.", also gives "".
        val dot = name.lastIndexOf('.')
        if (dot <= 0 || dot == name.length - 1) return ""
        // Lower-cased so "PHOTO.JPG" yields ".jpg" and matches the tables.
        return name.substring(dot).lowercase()
    }

    /** Pair(category, typeLabel), e.g. ("image", "PNG image") or ("folder", "File folder"). */
    fun classifyFile(name: String, ext: String, isDirectory: Boolean): Pair<String, String> {
        // Directories are decided before ext is looked at, so a folder named "x.zip" is still a
        // folder.
        if (isDirectory) return "folder" to "File folder"
        // upper is the label prefix, e.g. ".webp" gives "WEBP" and so "WEBP image".
        val upper = ext.removePrefix(".").uppercase()
        return when {
            // Checked first so ".txt" gets "Text document" instead of the "TXT document" the
            // documentExts branch would build.
            ext == ".txt" -> "document" to "Text document"
            ext in imageExts -> "image" to "$upper image"
            ext in videoExts -> "video" to "$upper video"
            ext in audioExts -> "audio" to "$upper audio"
            ext in documentExts -> "document" to "$upper document"
            ext in codeLanguages -> "code" to "$upper source file"
            ext in archiveExts -> "archive" to "$upper archive"
            // ext is taken as given, not derived from name; an empty ext sends known names such as
            // "Makefile" or ".gitignore" to textNames by lower-cased name, where "plaintext" ones
            // become text documents and any other language makes them source files.
            ext.isEmpty() -> when (textNames[name.lowercase()]) {
                null -> "other" to "File"
                "plaintext" -> "document" to "Text document"
                else -> "code" to "Source file"
            }
            else -> "other" to "$upper file"
        }
    }

    /**
     * The is*Ext checks expect ext in getExtension's form; ".PNG" or "png" do not match.
     */
    fun isImageExt(ext: String): Boolean = ext in imageExts

    fun isVideoExt(ext: String): Boolean = ext in videoExts

    fun isAudioExt(ext: String): Boolean = ext in audioExts

    /**
     * True for text documents and source files but not for ".pdf" or office formats; "Dockerfile"
     * with ext "" passes through textNames.
     */
    fun isTextPreviewExt(ext: String, name: String): Boolean =
        ext in textExts || ext in codeLanguages || (ext.isEmpty() && name.lowercase() in textNames)

    fun getHighlightLanguage(ext: String, name: String): String = when {
        // Markdown is checked first because ".md" and ".markdown" are not in codeLanguages and
        // would otherwise fall to "plaintext".
        ext == ".md" || ext == ".markdown" -> "markdown"
        // Extension-less names use textNames, e.g. ".bashrc" gives "bash"; unknown names give
        // "plaintext", as do text extensions like ".csv" in the branch below.
        ext.isEmpty() -> textNames[name.lowercase()] ?: "plaintext"
        else -> codeLanguages[ext] ?: "plaintext"
    }

    fun guessMimeType(path: String): String =
        mimeTypes[getExtension(File(path).name)] ?: "application/octet-stream"

    /** The same fields as AndroidFtpClient.ftpFileToEntry builds for a remote entry. */
    fun fileToEntryJson(file: File): JSONObject {
        val isDir = file.isDirectory
        val name = file.name
        // Directories never carry an extension, even when named like "my.folder".
        val ext = if (isDir) "" else getExtension(name)
        val (category, typeLabel) = classifyFile(name, ext, isDir)
        // java.io.File exposes only the last-modified time, so it fills all three timestamps; it
        // is 0 for a missing file.
        val millis = file.lastModified()
        // A link's own path differs from the canonical path of its name in the resolved parent.
        val isSymlink = try {
            // The parent is canonicalized first so that a link higher up the path does not by
            // itself mark this entry; only a link at the last name makes the two paths differ.
            val inRealParent = File(file.absoluteFile.parentFile?.canonicalFile, name)
            inRealParent.canonicalPath != inRealParent.absolutePath
        } catch (_: Exception) {
            // An IOException or SecurityException while resolving reports the entry as not a link.
            false
        }
        // size is 0 for folders, isReadOnly is false for a missing file, and isSystem is always
        // false here.
        return JSONObject()
            .put("name", name)
            .put("path", normalizePath(file.absolutePath))
            .put("extension", ext)
            .put("isDirectory", isDir)
            .put("isSymlink", isSymlink)
            .put("isHidden", name.startsWith(".") || file.isHidden)
            .put("isSystem", false)
            .put("isReadOnly", file.exists() && !file.canWrite())
            .put("size", if (isDir) 0L else file.length())
            .put("createdAt", millis)
            .put("modifiedAt", millis)
            .put("accessedAt", millis)
            .put("category", category)
            .put("typeLabel", typeLabel)
    }

    /** The URL that MainActivity.serveLocalFile answers for a local file. */
    fun localFileUrl(absolutePath: String): String =
        "https://appassets.androidplatform.net/local-file?path=" + urlEncodeSegment(absolutePath)
}
